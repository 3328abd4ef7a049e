package com.zenvatra.graphql.responder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The executions of one GraphQL request and the warnings gathered for it.
 */
public abstract class ExecutionRequest<E extends Execution> {
    /**
     * Kept as given, not copied.
     */
    private final List<E> executions;
    /**
     * createCopyFor copies these into the copy's own list, so later warnings stay with their own
     * request.
     */
    private final List<Serializable> warnings = new ArrayList<>();

    protected ExecutionRequest(List<E> executions) {
        this.executions = executions;
    }

    public List<E> getExecutions() {
        return executions;
    }

    public List<Serializable> getWarnings() {
        return warnings;
    }

    /**
     * Appends; duplicates are kept.
     */
    public void addWarnings(Collection<? extends Serializable> warnings) {
        this.warnings.addAll(warnings);
    }

    // The same request over the given executions.
    public abstract ExecutionRequest<E> createCopyFor(List<E> executions);
}
