/*
 * An operation with a fixed operation type and a validity flag that starts true and stays false
 * once invalidate() is called, since nothing here sets it back.
 */
package com.zenvatra.models.mutation;

import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationType;

public class Mutation extends Operation {
    private final OperationType operationType;
    private boolean valid = true;

    public Mutation(OperationType operationType) {
        this.operationType = operationType;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void invalidate() {
        valid = false;
    }

    public boolean isValid() {
        return valid;
    }
}
