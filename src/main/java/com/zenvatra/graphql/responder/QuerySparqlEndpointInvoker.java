/*
 * Serves a QueryExecutionRequest on a SparqlEndpoint. Executions run one after another in request
 * order, each through the shared SparqlQueryInvoker, and each answer becomes a valid or a failed
 * EndpointExecutionResponse. The execution's post-query processors then see that response whether
 * the query succeeded or not, and may add errors to it.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Runs each execution's CONSTRUCT into an {@link RdfTree}, then the execution's post-query processors.
 */
public class QuerySparqlEndpointInvoker
    implements EndpointInvoker<SparqlEndpoint, QueryExecution, QueryExecutionRequest, RdfTree> {
    private final SparqlQueryInvoker sparqlInvoker;
    private final PostQueryProcessor.PostQueryProcessorsExecutor postProcessorsExecutor;

    public QuerySparqlEndpointInvoker(SparqlQueryInvoker sparqlInvoker) {
        this.sparqlInvoker = sparqlInvoker;
        this.postProcessorsExecutor = new PostQueryProcessor.PostQueryProcessorsExecutor(sparqlInvoker);
    }

    @Override
    public List<EndpointExecutionResponse<RdfTree>> invoke(SparqlEndpoint endpoint, QueryExecutionRequest request) {
        return request.getExecutions().stream()
            .map(execution -> query(endpoint, execution))
            .collect(Collectors.toList());
    }

    private EndpointExecutionResponse<RdfTree> query(SparqlEndpoint endpoint, QueryExecution execution) {
        // Each query gets a fresh random id and no bindings.
        QueryRequest query = new QueryRequest(UUID.randomUUID().toString(), execution.getSparql(),
            Collections.emptyMap(), null);
        ExecutionResponse<RdfTree> result =
            sparqlInvoker.invoke(query, endpoint, execution.getConnectionReusePolicy());
        // A null error means success; otherwise the error's message becomes the only error, and a
        // null message becomes the text "null" through String.valueOf.
        EndpointExecutionResponse<RdfTree> response = result.getError() == null
            ? EndpointExecutionResponse.of(execution, execution.getGraphQuery(), result.getData())
            : EndpointExecutionResponse.ofError(execution, execution.getGraphQuery(),
                Collections.singletonList(String.valueOf(result.getError().getMessage())));
        // Runs for failed responses too, before the response is returned.
        postProcessorsExecutor.execute(execution, response);
        return response;
    }

    @Override
    public Class<SparqlEndpoint> getEndpointType() {
        return SparqlEndpoint.class;
    }

    @Override
    public Class<QueryExecutionRequest> getExecutionRequestType() {
        return QueryExecutionRequest.class;
    }

    @Override
    public void close() {
        // Closes the SparqlQueryInvoker passed to the constructor, which other invokers built on
        // the same instance also use.
        sparqlInvoker.close();
    }
}
