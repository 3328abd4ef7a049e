/*
 * Holds the operation, the SPARQL text and a mutable list of post-query processors;
 * QuerySparqlEndpointInvoker runs the text and then hands the response to these processors.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.Operation;
import com.zenvatra.soaas.common.connection.Endpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A SPARQL CONSTRUCT that answers a GraphQL operation.
 */
public class QueryExecution extends Execution {
    private final Operation graphQuery;
    private final String sparql;
    /**
     * Starts empty; callers add processors after construction.
     */
    private final List<PostQueryProcessor> postProcessors = new ArrayList<>();

    public QueryExecution(int index, Endpoint endpoint, Operation graphQuery, String sparql) {
        super(index, endpoint);
        this.graphQuery = graphQuery;
        this.sparql = sparql;
    }

    public Operation getGraphQuery() {
        return graphQuery;
    }

    public String getSparql() {
        return sparql;
    }

    public List<PostQueryProcessor> getPostProcessors() {
        return postProcessors;
    }
}
