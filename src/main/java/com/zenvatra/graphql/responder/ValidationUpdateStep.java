package com.zenvatra.graphql.responder;

/**
 * An update step that only checks the data; a revert leaves it out.
 */
public class ValidationUpdateStep extends UpdateStep {

    /**
     * Builds the same request as UpdateStep. Only the type marks it as a check.
     */
    public ValidationUpdateStep(String requestId, String sparqlUpdate) {
        super(requestId, sparqlUpdate);
    }
}
