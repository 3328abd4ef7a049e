package com.zenvatra.sparql;

import java.util.function.Function;

/**
 * Decides which connection a request runs on.
 */
public interface ConnectionReusePolicy {

    <T> T execute(SparqlEndpoint endpoint, SparqlConnectionFactory connectionFactory,
                  Function<SparqlConnection, T> work);

    // Releases the connection; the next use opens a new one.
    void close();
}
