/*
 * An Endpoint backed by an RDF4J Repository, from which the default connection factory of
 * SparqlQueryInvoker opens connections.
 */
package com.zenvatra.sparql;

import com.zenvatra.soaas.common.connection.Endpoint;

import org.eclipse.rdf4j.repository.Repository;

/**
 * A SPARQL store reached through an RDF4J repository.
 */
public class SparqlEndpoint implements Endpoint {
    private final Repository repository;

    public SparqlEndpoint(Repository repository) {
        this.repository = repository;
    }

    public Repository getRepository() {
        return repository;
    }
}
