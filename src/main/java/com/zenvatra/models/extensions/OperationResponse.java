/*
 * Collects text messages from a check into separate error and warning lists. Only the errors
 * decide validity, and they can also be read back as serializable values. Each message is wrapped
 * in an OperationMessage whose serialized and string forms are both the raw text.
 */
package com.zenvatra.models.extensions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The errors and warnings that a check of an operation reports.
 */
public class OperationResponse {
    private final List<OperationMessage> errors = new ArrayList<>();
    private final List<OperationMessage> warnings = new ArrayList<>();

    public void addError(String message) {
        errors.add(new OperationMessage(message));
    }

    public void addWarning(String message) {
        warnings.add(new OperationMessage(message));
    }

    /**
     * Warnings never make a response invalid, so a response with no errors added is valid.
     */
    public boolean isValid() {
        return errors.isEmpty();
    }

    public List<OperationMessage> getErrors() {
        return errors;
    }

    public List<OperationMessage> getWarnings() {
        return warnings;
    }

    /**
     * Yields the raw text of each error, in the order the errors were added.
     */
    public List<Serializable> getErrorMessages() {
        return errors.stream().map(OperationMessage::serialize).collect(Collectors.toList());
    }

    public static class OperationMessage {
        private final String message;

        public OperationMessage(String message) {
            this.message = message;
        }

        public Serializable serialize() {
            return message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
