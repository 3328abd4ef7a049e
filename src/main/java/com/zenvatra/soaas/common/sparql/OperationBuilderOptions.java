package com.zenvatra.soaas.common.sparql;

/**
 * Options for building an operation's SPARQL; handed through to the query builders.
 */
public class OperationBuilderOptions {
}
