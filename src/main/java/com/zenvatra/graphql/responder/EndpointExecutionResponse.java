/*
 * Carries one execution's outcome from an invoker to the stages that follow: the data, a mutable
 * error list, a failed flag, ordered extensions and a rollback mark. The two factories differ in
 * the flag. `of` builds a valid response, while `ofError` marks it failed even with an empty error
 * list, so isValid stays false for it. Later stages may append to the errors, which also turns a
 * response built by `of` into an invalid one.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.Operation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * What an endpoint answered for one execution: its data, or its errors (and any data kept beside them).
 */
public class EndpointExecutionResponse<T> {
    private final Execution request;
    private final Operation operation;
    private final T data;
    private final List<Serializable> errors;
    private final boolean failed;
    /**
     * Insertion-ordered, so extensions keep the order in which they were added.
     */
    private final Map<String, Object> extensions = new LinkedHashMap<>();
    /**
     * False until rollback(true) is called.
     */
    private boolean rollback;

    private EndpointExecutionResponse(Execution request, Operation operation, T data,
                                      Collection<? extends Serializable> errors, boolean failed) {
        this.request = request;
        this.operation = operation;
        this.data = data;
        // Copied into a fresh ArrayList, so callers may pass immutable collections such as
        // Collections.emptyList, and later appends never touch the caller's collection.
        this.errors = new ArrayList<>(errors);
        this.failed = failed;
    }

    public static <T> EndpointExecutionResponse<T> of(Execution request, Operation operation, T data) {
        return new EndpointExecutionResponse<>(request, operation, data, Collections.emptyList(), false);
    }

    public static <T> EndpointExecutionResponse<T> ofError(Execution request, Operation operation,
                                                           Collection<? extends Serializable> errors) {
        // With no data supplier, the error response carries null data.
        return ofError(request, operation, errors, () -> null);
    }

    public static <T> EndpointExecutionResponse<T> ofError(Execution request, Operation operation,
                                                           Collection<? extends Serializable> errors,
                                                           Supplier<T> data) {
        // The supplier is called once, here, and its value is kept.
        return new EndpointExecutionResponse<>(request, operation, data.get(), errors, true);
    }

    // False for an error response, or once errors were added.
    public boolean isValid() {
        return !failed && errors.isEmpty();
    }

    public T getData() {
        return data;
    }

    // Mutable: post-processors append their errors.
    public List<Serializable> getErrors() {
        return errors;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public Execution getRequest() {
        return request;
    }

    public Operation getOperation() {
        return operation;
    }

    public void rollback(boolean rollback) {
        this.rollback = rollback;
    }

    public boolean isRollback() {
        return rollback;
    }
}
