/*
 * Tests validator phases and post-mutation processors through MutationSparqlEndpointInvoker and
 * MutationRequestProcessor. A PRE_TX error stops the mutation before a transaction begins. A
 * PRE_COMMIT check sees uncommitted data, and its error rolls the mutation back. Warnings collect
 * across updates, and close() stops the invoker's pool. A second test checks that each update
 * receives the post-processor's error while the finalizer runs once, with the same
 * PostMutationContext.
 */
package com.zenvatra.graphql.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.graphql.responder.validation.MutationActiveValidator.Phase;
import com.zenvatra.graphql.responder.validation.PostMutationContext;
import com.zenvatra.graphql.responder.validation.PostMutationFinalizer;
import com.zenvatra.graphql.responder.validation.PostMutationProcessor;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

class ValidationTest {

    @Test
    void validatorsOfEachPhaseStopTheMutation() {
        // PRE_TX: no transaction begins and every response is marked rolled back
        SparqlEndpoint endpoint = Stores.endpoint("");
        MutationExecutionRequest request = request(endpoint);
        // Only index 0 is refused, yet the assertions below expect every response rolled back and
        // nothing stored.
        request.getValidators().add(Stores.validator(Phase.PRE_TX,
            (update, invoker) -> update.getIndex() == 0 ? Stores.errors("refused") : Stores.errors()));
        // The invoker is called directly, so responses arrive as EndpointExecutionResponses rather
        // than contexts.
        List<EndpointExecutionResponse<MutationResponse>> responses =
            new MutationSparqlEndpointInvoker().invoke(endpoint, request);
        assertEquals(List.of("refused"), responses.get(0).getErrors());
        assertTrue(responses.stream().allMatch(EndpointExecutionResponse::isRollback));
        assertTrue(Stores.data(endpoint).isEmpty());

        // PRE_COMMIT sees the open transaction's data; its error rolls it back. A warning reaches every update
        request = request(endpoint);
        // This PRE_TX validator adds a warning but no error, so the mutation goes on.
        request.getValidators().add(Stores.validator(Phase.PRE_TX, (update, invoker) -> {
            OperationResponse response = new OperationResponse();
            response.addWarning("careful");
            return response;
        }));
        // Index 0 passes. For index 1 the check reads the whole store through the invoker, using
        // the update's connection reuse policy, and reports the statement count as an error.
        request.getValidators().add(Stores.validator(Phase.PRE_COMMIT, (update, invoker) -> update.getIndex() == 0
            ? Stores.errors() : Stores.errors("sees " + invoker.invoke(new QueryRequest("read",
                "CONSTRUCT WHERE { ?s ?p ?o }", Collections.emptyMap(), null), endpoint,
                update.getConnectionReusePolicy()).getData().size())));
        List<Boolean> rolledBack = new ArrayList<>();
        request.getPostProcessors().add(Stores.rollbackRecorder(rolledBack));
        MutationSparqlEndpointInvoker invoker = new MutationSparqlEndpointInvoker();

        List<TransformContext> contexts = new MutationRequestProcessor()
            .process(request, new EndpointInvokerResolver(invoker));

        assertTrue(contexts.get(0).getErrors().isEmpty());
        // 2 means the PRE_COMMIT check saw both updates' inserts inside the open transaction.
        assertEquals(List.of("sees 2"), contexts.get(1).getErrors());
        // Each context carries two careful warnings, one from each update's PRE_TX check.
        assertTrue(contexts.stream().allMatch(context -> context.getWarnings().equals(List.of("careful", "careful"))));
        // The PRE_COMMIT error leaves both responses marked rolled back for the post-processor.
        assertEquals(List.of(true, true), rolledBack);
        assertTrue(Stores.data(endpoint).isEmpty());

        // close() stops the validation pool
        invoker.close();
        // An effectively final copy, so the lambda below can capture it.
        MutationExecutionRequest afterClose = request;
        // The test expects the pool's RejectedExecutionException to arrive as the cause of a
        // RuntimeException.
        RuntimeException failure = assertThrows(RuntimeException.class,
            () -> new MutationRequestProcessor().process(afterClose, new EndpointInvokerResolver(invoker)));
        assertInstanceOf(RejectedExecutionException.class, failure.getCause());
    }

    @Test
    void postProcessorsAppendErrorsAndFinalizeOncePerMutation() {
        SparqlEndpoint endpoint = Stores.endpoint("");
        MutationExecutionRequest request = request(endpoint);
        Audit audit = new Audit();
        request.getPostProcessors().add(audit);

        List<TransformContext> contexts = new MutationRequestProcessor().process(request, Stores.resolver());

        // Each update's context gets the post-processor's error, yet both inserts stay committed.
        assertEquals(List.of("audited"), contexts.get(0).getErrors());
        assertEquals(List.of("audited"), contexts.get(1).getErrors());
        assertEquals(2, audit.processed.size());
        assertEquals(1, audit.finalized.size());
        // Every process call received the very object that finalizeProcessing received, compared
        // by identity.
        assertTrue(audit.processed.stream().allMatch(context -> context == audit.finalized.get(0)));
        assertEquals(2, Stores.data(endpoint).size());
    }

    private static MutationExecutionRequest request(SparqlEndpoint endpoint) {
        return new MutationExecutionRequest(List.of(
            Stores.update(0, endpoint, OperationType.INSERT, "ex:a", "INSERT DATA { ex:a ex:name 'A' }"),
            Stores.update(1, endpoint, OperationType.INSERT, "ex:b", "INSERT DATA { ex:b ex:name 'B' }")),
            Stores.schema());
    }

    /**
     * Records each context it is handed; process also answers with an error, and
     * finalizeProcessing only records.
     */
    private static class Audit implements PostMutationProcessor, PostMutationFinalizer {
        final List<PostMutationContext> processed = new ArrayList<>();
        final List<PostMutationContext> finalized = new ArrayList<>();

        @Override
        public OperationResponse process(EndpointExecutionResponse<MutationResponse> mutationResponse,
                                         UpdateExecution request, SparqlEndpoint endpoint,
                                         SparqlQueryInvoker sparqlInvoker, PostMutationContext context) {
            processed.add(context);
            return Stores.errors("audited");
        }

        @Override
        public void finalizeProcessing(SparqlQueryInvoker sparqlInvoker, PostMutationContext context) {
            finalized.add(context);
        }
    }
}
