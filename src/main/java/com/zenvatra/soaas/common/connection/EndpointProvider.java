/*
 * A single-method supplier of the Endpoint that executions are sent to, usable as a lambda.
 */
package com.zenvatra.soaas.common.connection;

@FunctionalInterface
public interface EndpointProvider {
    Endpoint getEndpoint();
}
