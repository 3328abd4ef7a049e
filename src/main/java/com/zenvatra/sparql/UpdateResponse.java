package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;

/**
 * The answer to an update that ran.
 */
public class UpdateResponse extends ExecutionResponse<String> {

    /**
     * Only the request id is passed up; the other two values are null.
     */
    public UpdateResponse(String requestId) {
        super(null, null, requestId);
    }
}
