/*
 * Defines the hook that runs after a mutation has been executed, and an executor that runs every
 * hook attached to a MutationExecutionRequest. execute passes each processor the response, the
 * update, its endpoint and a shared PostMutationContext, then merges the error messages each
 * returns into the response's error list. finalizeProcessing, called separately, acts only on the
 * processors that also implement PostMutationFinalizer, handing them the same invoker and context.
 */
package com.zenvatra.graphql.responder.validation;

import com.zenvatra.graphql.responder.EndpointExecutionResponse;
import com.zenvatra.graphql.responder.MutationExecutionRequest;
import com.zenvatra.graphql.responder.MutationResponse;
import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.Objects;

public interface PostMutationProcessor {

    @Deprecated(forRemoval = true, since = "4.1.7")
    default OperationResponse process(
            EndpointExecutionResponse<MutationResponse> mutationResponse,
            UpdateExecution request,
            SparqlEndpoint endpoint,
            SparqlQueryInvoker sparqlInvoker) {
        // Kept for callers of the four-argument form; it delegates with a null context, so
        // implementations of the five-argument method have to tolerate a missing context.
        return this.process(mutationResponse, request,endpoint, sparqlInvoker, null);
    }
    OperationResponse process(
            EndpointExecutionResponse<MutationResponse> mutationResponse,
            UpdateExecution request,
            SparqlEndpoint endpoint,
            SparqlQueryInvoker sparqlInvoker,
            PostMutationContext context);


    class PostMutationProcessorsExecutor {
        private final SparqlQueryInvoker sparqlInvoker;

        public PostMutationProcessorsExecutor(SparqlQueryInvoker sparqlInvoker) {
            this.sparqlInvoker = sparqlInvoker;
        }

        public void execute(UpdateExecution update,
                            EndpointExecutionResponse<MutationResponse> response,
                            MutationExecutionRequest request,
                            PostMutationContext context) {
            Objects.requireNonNull(response, "The response may not be null");
            // The update's endpoint is cast to SparqlEndpoint once for all processors; any other
            // endpoint type throws ClassCastException here, before any processor runs.
            final SparqlEndpoint endpoint = (SparqlEndpoint) update.getEndpoint();

            // The stream is sequential and lazy, so each processor's errors are added to
            // response.getErrors() before the next processor runs; that list is fetched once, when
            // the method reference is built.
            request.getPostProcessors().stream()
                    .map(processor -> processor.process(response, update, endpoint, sparqlInvoker, context))
                    .map(OperationResponse::getErrorMessages)
                    .forEach(response.getErrors()::addAll);
        }

        public void finalizeProcessing(MutationExecutionRequest request, PostMutationContext context) {
            request.getPostProcessors().stream()
                    .filter(p -> p instanceof PostMutationFinalizer)
                    .map(PostMutationFinalizer.class::cast)
                    .forEach(finalizer -> finalizer.finalizeProcessing(sparqlInvoker, context));
        }
    }
}
