/*
 * Wraps one SPARQL update text with a request id; execute runs that text on the given connection
 * and answers with an UpdateResponse that carries only the id.
 */
package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;

/**
 * A SPARQL update.
 */
public class UpdateRequest implements SparqlRequest<String> {
    private final String requestId;
    private final String update;

    public UpdateRequest(String requestId, String update) {
        this.requestId = requestId;
        this.update = update;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getQuery() {
        return update;
    }

    @Override
    public ExecutionResponse<String> execute(SparqlConnection connection) {
        // The response is built only after executeUpdate returns, so an exception from the
        // connection leaves this method and no response is made.
        connection.executeUpdate(update);
        return new UpdateResponse(requestId);
    }
}
