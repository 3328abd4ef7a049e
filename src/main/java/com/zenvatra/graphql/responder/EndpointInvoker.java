package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.connection.Endpoint;

import java.util.List;

/**
 * Runs the executions of a request of type R on an endpoint of type E.
 */
public interface EndpointInvoker<E extends Endpoint, X extends Execution, R extends ExecutionRequest<X>, T> {

    // One response per execution, in request order.
    List<EndpointExecutionResponse<T>> invoke(E endpoint, R request);

    /**
     * The resolver matches with isInstance, so subtypes of this class match too.
     */
    Class<E> getEndpointType();

    Class<R> getExecutionRequestType();

    /**
     * QuerySparqlEndpointInvoker closes its SparqlQueryInvoker here.
     */
    void close();
}
