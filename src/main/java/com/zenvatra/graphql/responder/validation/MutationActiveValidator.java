/*
 * Defines a validator bound to one transaction phase, and an executor that runs, for a given
 * phase, every matching validator of a request against each of its executions. All validator calls
 * are started on the executor's pool before any is awaited, so they run concurrently. Their
 * results are then joined and merged per execution. The pool lives until shutdownAsyncProcessing
 * is called.
 */
package com.zenvatra.graphql.responder.validation;

import com.zenvatra.graphql.responder.MutationExecutionRequest;
import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * A check of a mutation's update that runs in one phase of its transaction.
 */
public interface MutationActiveValidator {

    enum Phase {
        // before the transaction begins
        PRE_TX,
        // inside the transaction, after the updates ran
        PRE_COMMIT,
        // after the commit
        POST_COMMIT
    }

    Phase getPhase();

    OperationResponse validate(UpdateExecution update, SparqlEndpoint endpoint, SparqlQueryInvoker sparqlInvoker);

    /**
     * Runs the validators of a request asynchronously on its own pool.
     */
    class MutationValidationExecutor {
        /**
         * Shared by every validate call on this executor; after shutdown, a call that has
         * validators to start fails with RejectedExecutionException.
         */
        private final ExecutorService pool = Executors.newCachedThreadPool();

        // One merged response per execution of the request, in request order.
        public Map<UpdateExecution, OperationResponse> validate(MutationExecutionRequest request,
                                                                 SparqlQueryInvoker sparqlInvoker,
                                                                 SparqlEndpoint endpoint, Phase phase) {
            // Only validators of the requested phase take part; with none, each execution still
            // gets an empty merged response.
            List<MutationActiveValidator> validators = request.getValidators().stream()
                .filter(validator -> validator.getPhase() == phase)
                .collect(Collectors.toList());
            // Keyed by execution object; since Execution defines no equals, the same object listed
            // twice keeps a single entry, and the later futures replace the earlier ones.
            Map<UpdateExecution, List<CompletableFuture<OperationResponse>>> pending = new LinkedHashMap<>();
            for (UpdateExecution update : request.getExecutions()) {
                pending.put(update, validators.stream()
                    .map(validator -> CompletableFuture.supplyAsync(
                        () -> validator.validate(update, endpoint, sparqlInvoker), pool))
                    .collect(Collectors.toList()));
            }
            Map<UpdateExecution, OperationResponse> responses = new LinkedHashMap<>();
            pending.forEach((update, futures) -> {
                OperationResponse merged = new OperationResponse();
                for (CompletableFuture<OperationResponse> future : futures) {
                    // join rethrows a validator's exception as a CompletionException, which ends
                    // the whole call.
                    OperationResponse response = future.join();
                    // Errors and warnings are appended in validator list order.
                    merged.getErrors().addAll(response.getErrors());
                    merged.getWarnings().addAll(response.getWarnings());
                }
                responses.put(update, merged);
            });
            return responses;
        }

        public void shutdownAsyncProcessing() {
            pool.shutdown();
        }
    }
}
