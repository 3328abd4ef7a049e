/*
 * A CONSTRUCT request carrying the query text, variable bindings and an optional dataset, which
 * SparqlConnection.executeConstruct reads back when it prepares the query. execute collects the
 * resulting statements into a new RdfTree and wraps that tree in a successful response under the
 * request id.
 */
package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.soaas.common.rdf.EntityPoolFactory;
import com.zenvatra.soaas.common.rdf.RdfTree;

import java.util.Map;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;

/**
 * A SPARQL CONSTRUCT; its response holds the constructed statements.
 */
public class QueryRequest implements SparqlRequest<RdfTree> {
    private final String requestId;
    private final String query;
    private final Map<String, Value> bindings;
    private final Dataset dataset;

    public QueryRequest(String requestId, String query, Map<String, Value> bindings, Dataset dataset) {
        this.requestId = requestId;
        this.query = query;
        this.bindings = bindings;
        this.dataset = dataset;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public String getQuery() {
        return query;
    }

    public Map<String, Value> getBindings() {
        return bindings;
    }

    public Dataset getDataset() {
        return dataset;
    }

    @Override
    public ExecutionResponse<RdfTree> execute(SparqlConnection connection) {
        // A fresh tree is made for each execution, so responses never share statements.
        RdfTree tree = EntityPoolFactory.defaultPool().emptyTree();
        // The call is synchronous: executeConstruct returns only after every statement has reached
        // the collector, so the tree is complete before it is wrapped.
        connection.executeConstruct(this, new StatementCollector(tree));
        return ExecutionResponse.of(tree, requestId);
    }
}
