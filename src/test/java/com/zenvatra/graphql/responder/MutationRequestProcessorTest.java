/*
 * Tests that MutationRequestProcessor runs UpdateExecutions against in-memory stores built by
 * Stores and returns one TransformContext per update. It covers four cases. First, the steps of
 * several updates are committed together. Second, a delete answers with data read before it ran.
 * Third, a health request skips validators. Fourth, the configuration keys force requests to
 * different endpoints to run one after another, which is measured through a validator that counts
 * its overlapping calls.
 */
package com.zenvatra.graphql.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.extensions.ConfigurationResolver;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.sparql.SparqlEndpoint;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class MutationRequestProcessorTest {

    @Test
    void commitsTheStepsOfAllUpdatesTogether() {
        SparqlEndpoint endpoint = Stores.endpoint("");
        // The updates are passed as index 1 then 0, so the index assertion below shows that
        // results are ordered by index and not by input order.
        UpdateExecution second = Stores.update(1, endpoint, OperationType.INSERT, "ex:b",
            "INSERT DATA { ex:b ex:name 'B' }", "INSERT DATA { ex:b ex:age 2 }");
        UpdateExecution first = Stores.update(0, endpoint, OperationType.INSERT, "ex:a",
            "INSERT DATA { ex:a ex:name 'A' }", "INSERT DATA { ex:a ex:age 1 }");

        List<TransformContext> contexts = new MutationRequestProcessor()
            .process(new MutationExecutionRequest(List.of(second, first), Stores.schema()), Stores.resolver());

        // Contexts come back sorted by index even though the input listed index 1 first.
        assertEquals(List.of(0, 1), contexts.stream().map(TransformContext::getIndex).toList());
        // Each context holds the two statements its CONSTRUCT read back for its own subject, here
        // a name and an age.
        assertEquals(2, contexts.get(0).getDataOrFail().size());
        assertEquals(2, contexts.get(1).getDataOrFail().size());
        // Two updates with two INSERT DATA steps each leave four statements in the default graph.
        assertEquals(4, Stores.data(endpoint).size());
    }

    @Test
    void deleteAnswersWithTheDataReadBeforeIt() {
        // The store starts with two statements about ex:a: a name and an age.
        SparqlEndpoint endpoint = Stores.endpoint("ex:a ex:name 'A' ; ex:age 1 .");
        UpdateExecution delete = Stores.update(0, endpoint, OperationType.DELETE, "ex:a",
            "DELETE WHERE { ex:a ?p ?o }");

        List<TransformContext> contexts = new MutationRequestProcessor()
            .process(new MutationExecutionRequest(List.of(delete), Stores.schema()), Stores.resolver());

        // The store ends empty, yet the context still holds both statements, so the test expects
        // the subject to be read before the delete runs.
        assertEquals(2, contexts.get(0).getDataOrFail().size());
        assertTrue(Stores.data(endpoint).isEmpty());
    }

    @Test
    void healthRequestRunsWithoutValidators() {
        SparqlEndpoint endpoint = Stores.endpoint("");
        MutationExecutionRequest request = new MutationExecutionRequest(List.of(Stores.update(0, endpoint,
            OperationType.INSERT, "ex:a", "INSERT DATA { ex:a ex:name 'A' }")), Stores.schema());
        // This validator always refuses, so the empty errors and the single stored statement below
        // show it was not consulted once the health flag is set.
        request.getValidators().add(Stores.validator(MutationActiveValidator.Phase.PRE_TX,
            (update, invoker) -> Stores.errors("refused")));
        request.setHealthRequest(true);

        List<TransformContext> contexts = new MutationRequestProcessor().process(request, Stores.resolver());

        assertTrue(contexts.get(0).getErrors().isEmpty());
        assertEquals(1, Stores.data(endpoint).size());
    }

    @Test
    void graphdbKeyDecidesSequentialRequestsBeforeThePlainKey() {
        String plain = "graphql.mutation.forceMultiRepositorySequentialRequests";
        // With no configuration, and likewise with empty properties, sequential requests are off.
        assertFalse(new MutationRequestProcessor().forceSequentialRequests());
        assertFalse(configured(new Properties()).forceSequentialRequests());
        Properties both = new Properties();
        both.setProperty(plain, "true");
        assertTrue(configured(both).forceSequentialRequests());
        // The graphdb.-prefixed false overrides the plain key's true, so the prefixed key is
        // checked first.
        both.setProperty("graphdb." + plain, "false");
        assertFalse(configured(both).forceSequentialRequests());

        // With true, the updates of two endpoints never run at once
        Properties sequential = new Properties();
        sequential.setProperty("graphdb." + plain, "true");
        // running counts validator calls in progress; mostAtOnce keeps the highest count seen.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger mostAtOnce = new AtomicInteger();
        // Two separate endpoints, so only the configuration can keep their updates from running at
        // the same time.
        SparqlEndpoint first = Stores.endpoint("");
        SparqlEndpoint second = Stores.endpoint("");
        MutationExecutionRequest request = new MutationExecutionRequest(List.of(
            Stores.update(0, first, OperationType.INSERT, "ex:a", "INSERT DATA { ex:a ex:name 'A' }"),
            Stores.update(1, second, OperationType.INSERT, "ex:b", "INSERT DATA { ex:b ex:name 'B' }")),
            Stores.schema());
        request.getValidators().add(Stores.validator(MutationActiveValidator.Phase.PRE_TX, (update, invoker) -> {
            // Raise running, then fold the new count into mostAtOnce with max; two overlapping
            // calls would push it to 2.
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                // The 200 ms pause widens the window in which a parallel call would overlap this
                // one.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of dropping it.
                Thread.currentThread().interrupt();
            }
            running.decrementAndGet();
            // An empty response means no errors, so both updates go on.
            return Stores.errors();
        }));

        List<TransformContext> contexts = configured(sequential).process(request, Stores.resolver());

        // 1 means the two validator calls never overlapped.
        assertEquals(1, mostAtOnce.get());
        // Both updates still succeed when run one after another.
        assertEquals(2, contexts.stream().filter(context -> context.getErrors().isEmpty()).count());
    }

    /**
     * Builds a processor whose configuration is read from the given properties.
     */
    private static MutationRequestProcessor configured(Properties properties) {
        MutationRequestProcessor processor = new MutationRequestProcessor();
        processor.setConfiguration(new ConfigurationResolver(properties));
        return processor;
    }
}
