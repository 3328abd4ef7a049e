package com.zenvatra.graphql.responder;

import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.sparql.ConnectionReusePolicy;

/**
 * One operation's work on one endpoint, at its index in the request.
 */
public abstract class Execution {
    /**
     * The operation's position in the request. The read-back query of an UpdateExecution gets the
     * same index.
     */
    private final int index;
    private final Endpoint endpoint;
    // Null: each request runs on a connection opened for it.
    private ConnectionReusePolicy connectionReusePolicy;

    protected Execution(int index, Endpoint endpoint) {
        this.index = index;
        this.endpoint = endpoint;
    }

    public int getIndex() {
        return index;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * May be null. See the field.
     */
    public ConnectionReusePolicy getConnectionReusePolicy() {
        return connectionReusePolicy;
    }

    public void setConnectionReusePolicy(ConnectionReusePolicy connectionReusePolicy) {
        this.connectionReusePolicy = connectionReusePolicy;
    }
}
