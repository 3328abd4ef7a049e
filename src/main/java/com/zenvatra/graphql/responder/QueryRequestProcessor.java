/*
 * Routes GraphQL query requests to their endpoints and converts the results into transform
 * contexts. Unlike mutations, there is no shared connection or transaction setup: one task per
 * endpoint sends a copy of the request narrowed to that endpoint's executions, and each response
 * is mapped on its own. A missing invoker yields a single error context.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.soaas.common.rdf.RdfTree;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Query request processor.
 */
public class QueryRequestProcessor
    extends ParallelExecutionRequestProcessor<QueryExecution, QueryExecutionRequest>
    implements ExecutionRequestProcessor {
    @Override
    public boolean accept(ExecutionRequest<?> request) {
        return request instanceof QueryExecutionRequest;
    }

    @Override
    protected List<Callable<List<TransformContext>>> createEndpointRequest(Endpoint endpoint,
                                                                           List<QueryExecution> requests,
                                                                           QueryExecutionRequest executionContext,
                                                                           EndpointInvokerResolver invokerResolver) {
        // A single task per endpoint, so all of an endpoint's executions go out in one invocation.
        return Collections.singletonList(() -> {
            ExecutionRequest<QueryExecution> subRequest = executionContext.createCopyFor(requests);
            // The invoker is resolved from the full request, while the invocation receives only
            // the subset copy.
            Optional<EndpointInvoker> invoker = invokerResolver.resolve(endpoint, executionContext);
            if (invoker.isPresent()) {
                List<EndpointExecutionResponse<RdfTree>> resultContexts = invoker.get().invoke(endpoint, subRequest);
                return resultContexts.stream().map(this::toTransformContext).collect(Collectors.toList());
            } else {
                return Collections.singletonList(respondWithUnsupportedRequest(endpoint));
            }
        });
    }

    /**
     * Reports the endpoint's class and value as one error at index 0.
     */
    protected TransformContext respondWithUnsupportedRequest(Endpoint endpoint) {
        return new TransformContext(Collections.singletonList("Unsupported invocation for endpoint: "
            + endpoint.getClass().getName() + ":" + endpoint),
            0);
    }

    protected TransformContext toTransformContext(EndpointExecutionResponse<RdfTree> response) {
        int index = response.getRequest().getIndex();
        // A valid response keeps its data and extensions, and the index is taken from the request
        // it answers.
        if (response.isValid()) {
            return new TransformContext(
                response.getOperation(),
                response.getData(),
                response.getExtensions(),
                index);
        }
        // Any data on an invalid response is dropped, and only the errors are kept.
        return new TransformContext(response.getOperation(), response.getErrors(), index);
    }

}
