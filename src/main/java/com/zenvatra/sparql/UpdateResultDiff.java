package com.zenvatra.sparql;

/**
 * The changes that an update made.
 */
public class UpdateResultDiff {
}
