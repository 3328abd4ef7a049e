/*
 * One named SPARQL update; each toSparqlRequest call builds a new UpdateRequest from the step's id
 * and text, whatever schema is passed.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.sparql.SparqlRequest;
import com.zenvatra.sparql.UpdateRequest;

/**
 * One SPARQL update of a mutation.
 */
public class UpdateStep {
    private final String requestId;
    private final String sparqlUpdate;

    public UpdateStep(String requestId, String sparqlUpdate) {
        this.requestId = requestId;
        this.sparqlUpdate = sparqlUpdate;
    }

    public String getRequestId() {
        return requestId;
    }

    public SparqlRequest<String> toSparqlRequest(SomlSchema schema) {
        return new UpdateRequest(requestId, sparqlUpdate);
    }
}
