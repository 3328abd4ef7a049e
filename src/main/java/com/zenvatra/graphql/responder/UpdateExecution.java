/*
 * Bundles a mutation, its ordered update steps and a read-back QueryExecution built with the same
 * index, endpoint and operation. Each instance draws its own random request id and transaction id
 * once, at construction. Callers set the schema, the transaction policy and the change-fetching
 * flag after construction. toQueryRequest carries this execution's connection policy over to the
 * read-back query.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.sparql.TransactionPolicy;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A mutation's update steps on one endpoint, and the CONSTRUCT that reads its result back.
 */
public class UpdateExecution extends Execution {
    private final Mutation operation;
    private final List<UpdateStep> updateSteps;
    private final QueryExecution query;
    /**
     * Both ids are random and stay fixed for this object's life.
     */
    private final String requestId = UUID.randomUUID().toString();
    private final String txId = UUID.randomUUID().toString();
    /**
     * Null until setSchema is called; UpdateStep.toSparqlRequest takes a schema as its argument.
     */
    private SomlSchema schema;
    /**
     * Starts as a default policy rather than null.
     */
    private TransactionPolicy transactionPolicy = new TransactionPolicy();
    private boolean needToFetchChanges;

    public UpdateExecution(int index, Endpoint endpoint, Mutation operation, List<UpdateStep> updateSteps,
                           String readQuery) {
        super(index, endpoint);
        this.operation = operation;
        this.updateSteps = updateSteps;
        this.query = new QueryExecution(index, endpoint, operation, readQuery);
    }

    public Mutation getOperation() {
        return operation;
    }

    public List<UpdateStep> getUpdateSteps() {
        return updateSteps;
    }

    public QueryExecution getQuery() {
        return query;
    }

    public SomlSchema getSchema() {
        return schema;
    }

    public void setSchema(SomlSchema schema) {
        this.schema = schema;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getTxId() {
        return txId;
    }

    public TransactionPolicy getTransactionPolicy() {
        return transactionPolicy;
    }

    public void setTransactionPolicy(TransactionPolicy transactionPolicy) {
        this.transactionPolicy = transactionPolicy;
    }

    // True when the store must track the changes of the steps, so that a commit can be reverted.
    public boolean needToFetchChanges() {
        return needToFetchChanges;
    }

    public void setNeedToFetchChanges(boolean needToFetchChanges) {
        this.needToFetchChanges = needToFetchChanges;
    }

    // The read-back query, on this execution's connection policy.
    public QueryExecutionRequest toQueryRequest() {
        // Copied at call time, so a policy set later is not seen by the read-back query until this
        // method runs again; it also changes the query object that getQuery returns.
        query.setConnectionReusePolicy(getConnectionReusePolicy());
        return new QueryExecutionRequest(Collections.singletonList(query));
    }
}
