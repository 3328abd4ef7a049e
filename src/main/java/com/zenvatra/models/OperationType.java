/*
 * The three kinds of change a mutation may make.
 */
package com.zenvatra.models;

public enum OperationType {
    INSERT,
    UPDATE,
    DELETE
}
