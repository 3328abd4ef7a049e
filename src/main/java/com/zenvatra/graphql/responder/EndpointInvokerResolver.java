/*
 * Picks, for an endpoint and a request, one invoker from a fixed list by matching both types that
 * the invoker declares; when several match, constructor order decides.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.connection.Endpoint;

import java.util.List;
import java.util.Optional;

public class EndpointInvokerResolver {
    private final List<EndpointInvoker<?, ?, ?, ?>> invokers;

    public EndpointInvokerResolver(EndpointInvoker<?, ?, ?, ?>... invokers) {
        // Fixed at construction in the given order, which is the order of the search below.
        this.invokers = List.of(invokers);
    }

    // The first invoker that serves both the endpoint's and the request's type.
    @SuppressWarnings("rawtypes")
    public Optional<EndpointInvoker> resolve(Endpoint endpoint, ExecutionRequest<?> request) {
        return invokers.stream()
            .filter(invoker -> invoker.getEndpointType().isInstance(endpoint)
                && invoker.getExecutionRequestType().isInstance(request))
            .map(EndpointInvoker.class::cast)
            .findFirst();
    }
}
