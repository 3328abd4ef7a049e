/*
 * Routes GraphQL mutation requests to their endpoints and turns each endpoint's answers into
 * transform contexts. For each endpoint, createEndpointRequest builds one task that runs that
 * endpoint's update steps together. The task first puts all the steps on one shared serialized
 * connection and turns on change tracking where a step asks for it. It then invokes the endpoint
 * with a copy of the request holding only those steps, and pairs each response with its step by
 * position. setConfiguration supplies the flag that forceSequentialRequests uses to decide whether
 * endpoints run one after another.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.extensions.ConfigurationResolver;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.soaas.plugin.Inject;
import com.zenvatra.sparql.ConnectionReusePolicies;
import com.zenvatra.sparql.ConnectionReusePolicy;
import com.zenvatra.sparql.TrackChangesTransactionPolicy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Mutation request processor.
 */
public class MutationRequestProcessor
    extends ParallelExecutionRequestProcessor<UpdateExecution, MutationExecutionRequest>
    implements ExecutionRequestProcessor {
    private static final String FORCE_MULTI_REPOSITORY_SEQUENTIAL_REQUESTS =
        "graphql.mutation.forceMultiRepositorySequentialRequests";
    /**
     * The key with the "graphdb." prefix is checked before the plain key.
     */
    private static final String GDB_FORCE_MULTI_REPOSITORY_SEQUENTIAL_REQUESTS =
        "graphdb." + FORCE_MULTI_REPOSITORY_SEQUENTIAL_REQUESTS;
    /**
     * Stays null until a configuration resolves it, and in that case the parent class decides
     * sequencing.
     */
    private Boolean forceMultiRepositorySequentialRequests;

    @Override
    public boolean accept(ExecutionRequest<?> request) {
        return request instanceof MutationExecutionRequest;
    }

    @Inject
    @Override
    public void setConfiguration(ConfigurationResolver configuration) {
        super.setConfiguration(configuration);
        // A null configuration leaves the flag as it was, so forceSequentialRequests keeps its
        // previous answer or the parent's default.
        if (configuration == null) {
            return;
        }
        forceMultiRepositorySequentialRequests =  configuration.resolve(
            GDB_FORCE_MULTI_REPOSITORY_SEQUENTIAL_REQUESTS, Boolean.class, null);
        // The plain key is read only when the prefixed key is unset, and it defaults to false, so
        // after a non-null configuration the flag is never null.
        if (forceMultiRepositorySequentialRequests == null) {
            forceMultiRepositorySequentialRequests = configuration.resolve(
                FORCE_MULTI_REPOSITORY_SEQUENTIAL_REQUESTS, Boolean.class, false);
        }
    }

    @Override
    protected boolean forceSequentialRequests() {
        return Objects.requireNonNullElseGet(forceMultiRepositorySequentialRequests, super::forceSequentialRequests);
    }

    @Override
    protected List<Callable<List<TransformContext>>> createEndpointRequest(Endpoint endpoint,
                                                                           List<UpdateExecution> requests,
                                                                           MutationExecutionRequest request,
                                                                           EndpointInvokerResolver invokerResolver) {
        // Exactly one task per endpoint, so all of an endpoint's steps run in the same call and
        // can share one connection and transaction.
        return Collections.singletonList(() -> {
            // The shared connection policy must be set before the invocation opens a connection,
            // otherwise each step could get its own connection.
            setAsInSingleTransaction(requests);
            enableTrackChanges(requests);
            try {
                ExecutionRequest<UpdateExecution> subRequest = request.createCopyFor(requests);
                // The invoker is chosen from the full request, while only the endpoint's own steps
                // are sent.
                EndpointInvoker invoker = invokerResolver.resolve(endpoint, request).orElse(null);
                if (invoker != null) {
                    List<EndpointExecutionResponse<MutationResponse>> resultContexts =
                        invoker.invoke(endpoint, subRequest);
                    return convertToMutationResponses(resultContexts, subRequest);
                } else {
                    return Collections.singletonList(respondWithUnsupportedRequest(endpoint));
                }
            } finally {
                // Runs even when invocation throws, so the shared connection policy is closed on
                // every path.
                requests.forEach(execution -> execution.getConnectionReusePolicy().close());
            }
        });
    }

    /**
     * Reports the endpoint's class and value as one error, with index 0.
     */
    protected TransformContext respondWithUnsupportedRequest(Endpoint endpoint) {
        return new TransformContext(Collections.singletonList("Unsupported invocation for endpoint: "
            + endpoint.getClass().getName() + ":" + endpoint),
            0);
    }

    /**
     * Converts the input into {@link TransformContext}s
     *
     * @param contexts input
     * @param request  the request data
     * @return transformation results
     */
    protected List<TransformContext> convertToMutationResponses(
        List<EndpointExecutionResponse<MutationResponse>> contexts,
        ExecutionRequest<UpdateExecution> request) {
        List<TransformContext> resultContexts = new ArrayList<>(contexts.size());
        List<UpdateExecution> steps = request.getExecutions();
        // Responses and steps are paired purely by position and must come back in the same order;
        // the assert only checks the counts and only runs with assertions enabled.
        assert contexts.size() == steps.size();
        for (int i = 0; i < contexts.size(); i++) {
            EndpointExecutionResponse<MutationResponse> response = contexts.get(i);
            UpdateExecution updateExecution = steps.get(i);
            TransformContext transformContext = convertToMutationResponse(updateExecution, response);
            // Every context receives all of the request's warnings, so 3 responses and 2 warnings
            // give 3 contexts carrying the same 2 warnings each.
            transformContext.addWarnings(request.getWarnings());
            resultContexts.add(transformContext);
        }
        return resultContexts;
    }

    protected TransformContext convertToMutationResponse(UpdateExecution request,
                                                         EndpointExecutionResponse<MutationResponse> response) {
        // The index comes from the request the response answers, not from the loop position.
        int index = response.getRequest().getIndex();
        if (response.isValid()) {
            return new TransformContext(
                request.getOperation(),
                response.getData().getQueryData(),
                response.getExtensions(),
                index);
        }
        // Handles a failed response that still carries data, keeping the partial data next to the
        // errors instead of the extensions.
        if (response.getData() != null) {
            return new TransformContext(
                request.getOperation(),
                response.getData().getQueryData(),
                response.getErrors(),
                index);
        }
        // A failure with no data yields errors only.
        return new TransformContext(
            request.getOperation(),
            response.getErrors(),
            index);
    }

    /**
     * Sets the mutation steps to be executed in a single transaction and to reuse a single connection to the Endpoint
     *
     * @param steps the mutation steps
     */
    protected void setAsInSingleTransaction(List<UpdateExecution> steps) {
        // A single policy instance is created per call and shared by every step, which ties them
        // to one connection.
        ConnectionReusePolicy connectionReusePolicy = ConnectionReusePolicies.serializedSingleConnection();
        for (UpdateExecution step : steps) {
            step.setConnectionReusePolicy(connectionReusePolicy);
        }
    }

    /**
     * Sets transaction policies that will enable RDF-based tracking of the database changes that occur during the query
     * processing only when it is enabled with the current update execution.
     *
     * @param steps the mutation steps
     */
    protected void enableTrackChanges(List<UpdateExecution> steps) {
        for (UpdateExecution execution : steps) {
            if (execution.needToFetchChanges()) {
                // Wraps the step's current transaction policy instead of replacing it, so the
                // existing behaviour is kept and change tracking is layered on top.
                execution.setTransactionPolicy(new TrackChangesTransactionPolicy(execution.getTransactionPolicy()));
            }
        }
    }
}
