package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;

/**
 * A request run on a connection of a SPARQL store.
 */
public interface SparqlRequest<T> {

    String getRequestId();

    Object getQuery();

    ExecutionResponse<T> execute(SparqlConnection connection);

    /**
     * True unless overridden; TransactionControlRequest reports its own setting, which a begin
     * uses.
     */
    default boolean isShaclEnabled() {
        return true;
    }
}
