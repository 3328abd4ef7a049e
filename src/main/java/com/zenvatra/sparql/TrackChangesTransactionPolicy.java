/*
 * Decorates another TransactionPolicy by passing every hook except onBeforeEach, along with the
 * single-update rollback flag, straight to the delegate. onBeforeEach ignores the delegate and
 * instead returns an UPDATE request that inserts a marker triple whose literal is the step's
 * request id.
 */
package com.zenvatra.sparql;

/**
 * Wraps a policy and, before each step, asks the store to track that step's changes under the step's request id,
 * in the graphs http://www.zenvatra.com/added/ID and http://www.zenvatra.com/removed/ID.
 */
public class TrackChangesTransactionPolicy extends TransactionPolicy {
    /**
     * The subject is a fresh blank node, so each call inserts a separate marker triple.
     */
    private static final String TRACK_CHANGES =
        "INSERT DATA { [] <http://www.zenvatra.com/track-changes> \"%s\" }";

    private final TransactionPolicy delegate;

    public TrackChangesTransactionPolicy(TransactionPolicy delegate) {
        this.delegate = delegate;
    }

    @Override
    public TransactionControlRequest onBeforeFirst(String txId) {
        return delegate.onBeforeFirst(txId);
    }

    @Override
    public TransactionControlRequest onBeforeEach(String requestId) {
        // The delegate's own onBeforeEach is never called, so any per-step request it would return
        // is dropped.
        return TransactionControlRequest.update(requestId, String.format(TRACK_CHANGES, requestId));
    }

    @Override
    public TransactionControlRequest onAfterEach(String requestId) {
        return delegate.onAfterEach(requestId);
    }

    @Override
    public TransactionControlRequest onAfterLast(String txId) {
        return delegate.onAfterLast(txId);
    }

    @Override
    public TransactionControlRequest onError(String id, Throwable error) {
        return delegate.onError(id, error);
    }

    @Override
    public boolean rollBackOnSingleUpdateFailure() {
        return delegate.rollBackOnSingleUpdateFailure();
    }
}
