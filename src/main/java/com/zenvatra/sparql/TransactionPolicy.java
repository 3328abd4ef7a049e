package com.zenvatra.sparql;

/**
 * The transaction requests sent around the update steps of a mutation; a null request sends nothing. This plain
 * form begins before the first step, commits after the last, rolls back on an error and does nothing per step.
 */
public class TransactionPolicy {

    public TransactionControlRequest onBeforeFirst(String txId) {
        return TransactionControlRequest.begin(txId);
    }

    public TransactionControlRequest onBeforeEach(String requestId) {
        // Null sends nothing for this step.
        return null;
    }

    public TransactionControlRequest onAfterEach(String requestId) {
        return null;
    }

    public TransactionControlRequest onAfterLast(String txId) {
        return TransactionControlRequest.commit(txId);
    }

    public TransactionControlRequest onError(String id, Throwable error) {
        // Rolls back under whichever id it is given, the transaction's or a step's.
        return TransactionControlRequest.rollback(id);
    }

    public boolean rollBackOnSingleUpdateFailure() {
        // Defaults to true; TrackChangesTransactionPolicy passes its delegate's answer through.
        return true;
    }
}
