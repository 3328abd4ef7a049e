/*
 * One transaction step as a SparqlRequest. Its kind (begin, commit, rollback or update) is fixed
 * by the factory method, and execute dispatches it to the matching SparqlConnection call, always
 * answering with a null-data response under the request id. Begin is the only kind that reads the
 * SHACL flag, and requestLogging only controls the debug line. For kinds other than update,
 * getQuery reports the kind's name, so logs show BEGIN, COMMIT or ROLLBACK.
 */
package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Begins, commits or rolls back the connection's transaction, or runs a SPARQL update inside it.
 */
public class TransactionControlRequest implements SparqlRequest<Object> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionControlRequest.class);

    private enum Kind { BEGIN, COMMIT, ROLLBACK, UPDATE }

    private final String requestId;
    private final Kind kind;
    private final String update;
    /**
     * Defaults to true, so a begin validates with SHACL unless setShaclEnabled(false) was called
     * first.
     */
    private boolean shaclEnabled = true;
    private boolean requestLogging = true;

    private TransactionControlRequest(String requestId, Kind kind, String update) {
        this.requestId = requestId;
        this.kind = kind;
        this.update = update;
    }

    public static TransactionControlRequest begin(String txId) {
        return new TransactionControlRequest(txId, Kind.BEGIN, null);
    }

    public static TransactionControlRequest commit(String txId) {
        return new TransactionControlRequest(txId, Kind.COMMIT, null);
    }

    public static TransactionControlRequest rollback(String txId) {
        return new TransactionControlRequest(txId, Kind.ROLLBACK, null);
    }

    public static TransactionControlRequest update(String requestId, String sparqlUpdate) {
        return new TransactionControlRequest(requestId, Kind.UPDATE, sparqlUpdate);
    }

    // With false, a begin opens the transaction with SHACL validation off.
    public void setShaclEnabled(boolean shaclEnabled) {
        this.shaclEnabled = shaclEnabled;
    }

    /**
     * Returns this so it can be chained onto a factory call, for example
     * TransactionControlRequest.commit(id).disableRequestLogging().
     */
    public TransactionControlRequest disableRequestLogging() {
        requestLogging = false;
        return this;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public Object getQuery() {
        return kind == Kind.UPDATE ? update : kind.name();
    }

    @Override
    public boolean isShaclEnabled() {
        return shaclEnabled;
    }

    @Override
    public ExecutionResponse<Object> execute(SparqlConnection connection) {
        if (requestLogging) {
            LOGGER.debug("Transaction request {}: {}", requestId, getQuery());
        }
        switch (kind) {
            case BEGIN -> connection.begin(shaclEnabled);
            case COMMIT -> connection.commit();
            case ROLLBACK -> connection.rollback();
            // The default branch covers UPDATE, the only remaining kind. The update text is null
            // for the other kinds, but they never reach this branch.
            default -> connection.executeUpdate(update);
        }
        return ExecutionResponse.of(null, requestId);
    }
}
