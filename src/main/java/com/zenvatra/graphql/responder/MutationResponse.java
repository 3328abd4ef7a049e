/*
 * Pairs the tree read back after a mutation with the diff of its update; only the tree has a
 * getter.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.sparql.UpdateResultDiff;

public class MutationResponse {
    private final RdfTree queryData;
    private final UpdateResultDiff diff;

    public MutationResponse(RdfTree queryData, UpdateResultDiff diff) {
        this.queryData = queryData;
        this.diff = diff;
    }

    // The mutation's result as read back from the store.
    public RdfTree getQueryData() {
        return queryData;
    }
}
