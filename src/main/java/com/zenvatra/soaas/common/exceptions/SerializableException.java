package com.zenvatra.soaas.common.exceptions;

import java.io.Serializable;

/**
 * A failure whose message is a serializable value (a text, or a list of errors) rather than only a string.
 */
public class SerializableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final Serializable message;

    public SerializableException(Serializable message) {
        // The string form serves getMessage() and logs; the value itself, text or list, stays
        // available through messageAsSerializable().
        super(String.valueOf(message));
        this.message = message;
    }

    public Serializable messageAsSerializable() {
        return message;
    }
}
