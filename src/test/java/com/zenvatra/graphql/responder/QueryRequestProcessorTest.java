/*
 * Tests QueryRequestProcessor. Queries on different endpoints run at the same time, and results
 * come back ordered by index. Failures become errors on the matching TransformContext rather than
 * thrown exceptions; the cases are a post-processor error, unparsable SPARQL and an endpoint that
 * no invoker serves. A CyclicBarrier shared by two post-processors proves the concurrency.
 */
package com.zenvatra.graphql.responder;

import static com.zenvatra.graphql.responder.Stores.PREFIX;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.query.Query;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.sparql.SparqlEndpoint;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.model.Value;
import org.junit.jupiter.api.Test;

class QueryRequestProcessorTest {
    /**
     * Reads every ex:name statement; on a store with one named subject it yields exactly one
     * statement.
     */
    private static final String NAMES = PREFIX + "CONSTRUCT { ?s ex:name ?n } WHERE { ?s ex:name ?n }";

    @Test
    void runsEachQueryOnItsEndpointInParallelAndInIndexOrder() {
        SparqlEndpoint first = Stores.endpoint("ex:a ex:name 'A' .");
        SparqlEndpoint second = Stores.endpoint("ex:b ex:name 'B' .");
        // Executions are listed as 1, 0, 2, and indexes 1 and 2 share the first endpoint.
        QueryExecution one = new QueryExecution(1, first, new Query(), NAMES);
        QueryExecution zero = new QueryExecution(0, second, new Query(), NAMES);
        // Index 2 builds a single ex:seen statement for ex:a.
        QueryExecution two = new QueryExecution(2, first, new Query(),
            PREFIX + "CONSTRUCT { ex:a ex:seen true } WHERE { ex:a ex:name 'A' }");
        // Each endpoint's task waits for the other's: they only pass when they run at once
        CyclicBarrier bothEndpoints = new CyclicBarrier(2);
        // The barrier opens only when two parties have called await. If the two endpoints' tasks
        // ran one after the other, the first await would time out after 10 seconds and fail as
        // IllegalStateException.
        PostQueryProcessor meet = (response, execution, endpoint, invoker) -> {
            try {
                bothEndpoints.await(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return new OperationResponse();
        };
        // Only indexes 1 and 0, which sit on different endpoints, get the barrier; a third await
        // on this two-party barrier would wait alone and time out.
        one.getPostProcessors().add(meet);
        zero.getPostProcessors().add(meet);

        List<TransformContext> contexts = new QueryRequestProcessor()
            .process(new QueryExecutionRequest(List.of(one, zero, two)), Stores.resolver());

        assertEquals(List.of(0, 1, 2), contexts.stream().map(TransformContext::getIndex).toList());
        // Index 0 ran on the second endpoint, so it sees B, while index 1 sees A.
        assertEquals(List.of("B"), names(contexts.get(0)));
        assertEquals(List.of("A"), names(contexts.get(1)));
        assertEquals(1, contexts.get(2).getDataOrFail().size());
    }

    @Test
    void reportsFailuresAsErrorsOfTheirContexts() {
        SparqlEndpoint endpoint = Stores.endpoint("ex:a ex:name 'A' .");
        QueryExecution checked = new QueryExecution(0, endpoint, new Query(), NAMES);
        // The post-processor's error carries the size of the query result, so its text shows what
        // data it received.
        checked.getPostProcessors().add((response, execution, sparqlEndpoint, invoker) -> {
            OperationResponse result = new OperationResponse();
            result.addError("name checked: " + response.getData().size());
            return result;
        });
        // The unclosed brace makes this query fail to parse.
        QueryExecution broken = new QueryExecution(1, endpoint, new Query(), "CONSTRUCT { ?s ?p } WHERE {");

        List<TransformContext> contexts = new QueryRequestProcessor()
            .process(new QueryExecutionRequest(List.of(checked, broken)), Stores.resolver());

        // The post-processor's error is the only one, and the count 1 is the single ex:name
        // statement.
        assertEquals(List.of("name checked: 1"), contexts.get(0).getErrors());
        assertFalse(contexts.get(1).getErrors().isEmpty());

        // An anonymous Endpoint of no known kind, so the resolver has no invoker for it.
        Endpoint unserved = new Endpoint() {
        };
        List<TransformContext> unsupported = new QueryRequestProcessor().process(
            new QueryExecutionRequest(List.of(new QueryExecution(3, unserved, new Query(), NAMES))), Stores.resolver());
        assertEquals(1, unsupported.size());
        assertTrue(unsupported.get(0).getErrors().get(0).toString()
            .startsWith("Unsupported invocation for endpoint: "));
    }

    /**
     * Collects the object values of the context's statements as strings, e.g. "A" for ex:a ex:name
     * 'A'.
     */
    static List<String> names(TransformContext context) {
        return context.getDataOrFail().objects().stream().map(Value::stringValue).toList();
    }
}
