/*
 * Opens a new SparqlConnection to the given endpoint and can be supplied as a lambda.
 */
package com.zenvatra.sparql;

@FunctionalInterface
public interface SparqlConnectionFactory {
    SparqlConnection open(SparqlEndpoint endpoint);
}
