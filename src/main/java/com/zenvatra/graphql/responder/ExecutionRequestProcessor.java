package com.zenvatra.graphql.responder;

import com.zenvatra.rdf.transformer.TransformContext;

import java.util.List;

/**
 * Runs the executions of the requests it accepts; one result per execution, in index order.
 */
public interface ExecutionRequestProcessor {

    /**
     * True when this processor runs the request, which process then casts to its own type.
     */
    boolean accept(ExecutionRequest<?> request);

    List<TransformContext> process(ExecutionRequest<?> request, EndpointInvokerResolver invokerResolver);
}
