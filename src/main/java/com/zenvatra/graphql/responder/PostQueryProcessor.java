/*
 * Defines a hook that inspects a query execution's RDF result, and an executor that runs every
 * hook attached to an execution. The executor calls each hook in list order and appends the error
 * messages of each hook to the response's own error list, so the hooks report problems by changing
 * the response rather than by returning a value.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.Objects;

/**
 * Service interface that is aimed to process a {@link QueryExecution}'s result.
 */
public interface PostQueryProcessor {

    OperationResponse process(EndpointExecutionResponse<RdfTree> response,
                                           QueryExecution execution,
                                           SparqlEndpoint endpoint,
                                           SparqlQueryInvoker sparqlInvoker);


    /**
     * An adapter which is aimed to combine the processing of more than one {@link com.zenvatra.graphql.responder.PostQueryProcessor}
     */
    class PostQueryProcessorsExecutor {
        private final SparqlQueryInvoker sparqlInvoker;

        public PostQueryProcessorsExecutor(SparqlQueryInvoker sparqlInvoker) {
            this.sparqlInvoker = sparqlInvoker;
        }


        public void execute(QueryExecution execution, EndpointExecutionResponse<RdfTree> response) {
            // Checked up front because the response's error list is changed below.
            Objects.requireNonNull(response, "The response may not be null");
            // The execution's endpoint must be a SparqlEndpoint; any other endpoint type makes
            // this cast throw.
            SparqlEndpoint endpoint = (SparqlEndpoint) execution.getEndpoint();
            execution.getPostProcessors().stream()
                .map(processor -> processor.process(response, execution, endpoint, sparqlInvoker))
                .map(OperationResponse::getErrorMessages)
                .forEach(response.getErrors()::addAll);
        }


    }

}
