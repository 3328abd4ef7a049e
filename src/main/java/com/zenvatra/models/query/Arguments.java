package com.zenvatra.models.query;

/**
 * The arguments of a query.
 */
public class Arguments {
}
