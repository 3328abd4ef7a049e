/*
 * Undoes the changes of an update execution by reading, for each update id, the statements
 * recorded in an "added" graph and a "removed" graph, then applying the inverse on the same
 * connection. The ids are computed only when execute runs, so getQuery reports null before that.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.sparql.QueryRequest;
import com.zenvatra.sparql.SparqlConnection;
import com.zenvatra.sparql.SparqlRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;

class MutationRevertRequest implements SparqlRequest<Object> {

    /**
     * The first placeholder takes the kind of change, ADDED or REMOVED, and the second takes the
     * update id, giving one named graph per change kind and update.
     */
    private static final String FETCH_CHANGES_TEMPLATE =
        "CONSTRUCT {\n" +
            "    ?s ?p ?o .\n" +
            "}\n" +
            "FROM <http://www.zenvatra.com/%s/%s>\n" +
            "WHERE {\n" +
            "    ?s ?p ?o .\n" +
            "}";
    public static final String ADDED = "added";
    public static final String REMOVED = "removed";
    /**
     * Generated once per instance and reused as the id of both fetch queries.
     */
    private final String reqId = UUID.randomUUID().toString();
    private List<String> ids;
    private UpdateExecution execution;

    public MutationRevertRequest(UpdateExecution execution) {
        this.execution = execution;
    }

    @Override
    public String getRequestId() {
        return reqId;
    }

    @Override
    public Object getQuery() {
        return "Revert updates with id: " + ids;
    }

    @Override
    public ExecutionResponse execute(SparqlConnection connection) {
        // Validation steps are skipped, and distinct keeps the first occurrence, so the steps [a,
        // b, a] give ids [a, b].
        ids = execution.getUpdateSteps().stream()
            .filter(step -> !(step instanceof ValidationUpdateStep))
            .map(UpdateStep::getRequestId)
            .distinct()
            .collect(Collectors.toList());
        // With nothing to revert, no query is run and an empty response is returned.
        if (ids.isEmpty()) {
            return ExecutionResponse.of(null, getRequestId());
        }
        // Updates are undone last first. For each, the statements it added are removed first, then
        // the statements it removed are added back.
        List<String> reversed = new ArrayList<>(ids);
        // Continuing the example, [a, b] becomes [b, a], so the most recent update is undone
        // first.
        Collections.reverse(reversed);
        reversed.forEach(id -> {
            connection.executeConstruct(requestAdded(id), new StatementConsumer(connection::removeStatement));
            connection.executeConstruct(requestDeleted(id), new StatementConsumer(connection::addStatement));
        });
        return ExecutionResponse.of(null, getRequestId());
    }

    private QueryRequest requestAdded(String id) {
        return new QueryRequest(
            getRequestId(),
            getAdded(id),
            Collections.emptyMap(),
            null
        );
    }

    private QueryRequest requestDeleted(String id) {
        return new QueryRequest(
            getRequestId(),
            getRemoved(id),
            Collections.emptyMap(),
            null
        );
    }

    @Override
    public boolean isShaclEnabled() {
        // The revert request does not ask for SHACL validation.
        return false;
    }

    private String getAdded(String id) {
        return String.format(FETCH_CHANGES_TEMPLATE, ADDED, id);
    }

    private String getRemoved(String id) {
        return String.format(FETCH_CHANGES_TEMPLATE, REMOVED, id);
    }

    /**
     * Adapts the RDF handler callback to a plain consumer, so each statement from a CONSTRUCT
     * result is passed straight to removeStatement or addStatement.
     */
    private static class StatementConsumer extends AbstractRDFHandler {
        private Consumer<Statement> consumer;

        public StatementConsumer(Consumer<Statement> consumer) {
            this.consumer = consumer;
        }

        @Override
        public void handleStatement(Statement statement) throws RDFHandlerException {
            consumer.accept(statement);
        }
    }

}
