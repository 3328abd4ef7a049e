/*
 * A request made of query executions; a copy carries over only the warnings, since the request
 * holds no other state.
 */
package com.zenvatra.graphql.responder;

import java.util.List;

public class QueryExecutionRequest extends ExecutionRequest<QueryExecution> {

    public QueryExecutionRequest(List<QueryExecution> executions) {
        super(executions);
    }

    @Override
    public QueryExecutionRequest createCopyFor(List<QueryExecution> executions) {
        QueryExecutionRequest copy = new QueryExecutionRequest(executions);
        copy.addWarnings(getWarnings());
        return copy;
    }
}
