package com.zenvatra.soaas.common.connection;

/**
 * Marks a store that executions can be sent to.
 */
public interface Endpoint {
}
