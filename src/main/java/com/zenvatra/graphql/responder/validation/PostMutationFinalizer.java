package com.zenvatra.graphql.responder.validation;

import com.zenvatra.sparql.SparqlQueryInvoker;

/**
 * A post-mutation processor that is called once more after all updates of a mutation were processed.
 */
public interface PostMutationFinalizer {
    /**
     * Receives the context that the mutation's processors filled.
     */
    void finalizeProcessing(SparqlQueryInvoker sparqlInvoker, PostMutationContext context);
}
