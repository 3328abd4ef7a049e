/*
 * Pairs a request id with data or an error. It is built through of, which leaves the error null,
 * or ofError, which leaves the data null, and a successful response may still carry null data.
 */
package com.zenvatra.soaas.common.concurrent;

/**
 * The outcome of one request: its data, or the error it failed with.
 */
public class ExecutionResponse<T> {
    private final T data;
    private final Throwable error;
    private final String requestId;

    /**
     * Protected, so outside the package only subclasses can call it directly.
     */
    protected ExecutionResponse(T data, Throwable error, String requestId) {
        this.data = data;
        this.error = error;
        this.requestId = requestId;
    }

    public static <T> ExecutionResponse<T> of(T data, String requestId) {
        return new ExecutionResponse<>(data, null, requestId);
    }

    public static <T> ExecutionResponse<T> ofError(Throwable error, String requestId) {
        return new ExecutionResponse<>(null, error, requestId);
    }

    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    @Override
    public String toString() {
        // Shows only the class name and request id, never the data or the error.
        return getClass().getSimpleName() + "[" + requestId + "]";
    }
}
