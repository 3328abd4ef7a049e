package com.zenvatra.models;

/**
 * A GraphQL operation: a query or a mutation.
 */
public abstract class Operation {
}
