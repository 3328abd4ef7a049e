/*
 * Builds ConnectionReusePolicy instances. The one shown opens a connection lazily on first use and
 * reuses it until the policy is closed.
 */
package com.zenvatra.sparql;

import java.util.function.Function;

public final class ConnectionReusePolicies {

    private ConnectionReusePolicies() {
    }

    // One connection for all requests, one request at a time.
    public static ConnectionReusePolicy serializedSingleConnection() {
        return new ConnectionReusePolicy() {
            private SparqlConnection connection;

            // Only the first call after opening uses the endpoint and factory it is given, so
            // later calls with a different endpoint still run on this same connection.
            @Override
            public synchronized <T> T execute(SparqlEndpoint endpoint, SparqlConnectionFactory connectionFactory,
                                              Function<SparqlConnection, T> work) {
                if (connection == null) {
                    connection = connectionFactory.open(endpoint);
                }
                return work.apply(connection);
            }

            @Override
            public synchronized void close() {
                if (connection != null) {
                    connection.close();
                    // Reset to null so that a second close does nothing.
                    connection = null;
                }
            }
        };
    }
}
