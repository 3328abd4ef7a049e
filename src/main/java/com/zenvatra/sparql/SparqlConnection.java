/*
 * Wraps an RDF4J RepositoryConnection and exposes the store operations that requests need. These
 * are evaluating a CONSTRUCT with bindings and an optional dataset, running an update, adding,
 * removing and listing statements, and transaction control. begin decides whether SHACL validation
 * runs for the transaction, and commit or rollback then end it on the same connection.
 */
package com.zenvatra.sparql;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.GraphQuery;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.rio.RDFHandler;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;

/**
 * One open connection to a SPARQL store.
 */
public class SparqlConnection implements AutoCloseable {
    private final RepositoryConnection connection;

    public SparqlConnection(RepositoryConnection connection) {
        this.connection = connection;
    }

    public void executeConstruct(QueryRequest request, RDFHandler handler) {
        GraphQuery query = connection.prepareGraphQuery(request.getQuery());
        // Bindings are applied before evaluation, and calling forEach on a null map throws, so a
        // request must carry at least an empty map.
        request.getBindings().forEach(query::setBinding);
        if (request.getDataset() != null) {
            query.setDataset(request.getDataset());
        }
        query.evaluate(handler);
    }

    public void executeUpdate(String update) {
        connection.prepareUpdate(update).execute();
    }

    public void addStatement(Statement statement) {
        connection.add(statement);
    }

    public void removeStatement(Statement statement) {
        connection.remove(statement);
    }

    public List<Statement> getStatements(Resource subject, IRI predicate, Value object, Resource... contexts) {
        // Reads the whole result into a list at once, so the caller is handed no open iteration.
        return Iterations.asList(connection.getStatements(subject, predicate, object, contexts));
    }

    public void begin(boolean shaclEnabled) {
        if (shaclEnabled) {
            connection.begin();
        } else {
            // Disabled is a ShaclSail validation approach, so SHACL checks are switched off for
            // this transaction only.
            connection.begin(ShaclSail.TransactionSettings.ValidationApproach.Disabled);
        }
    }

    public void commit() {
        connection.commit();
    }

    public void rollback() {
        connection.rollback();
    }

    @Override
    public void close() {
        connection.close();
    }
}
