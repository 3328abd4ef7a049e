/*
 * Shares one SLF4J logger named "graphql", which is created once when the class loads.
 */
package com.zenvatra.soaas.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Loggers {
    private static final Logger GRAPHQL = LoggerFactory.getLogger("graphql");

    private Loggers() {
    }

    public static Logger graphqlLogger() {
        return GRAPHQL;
    }
}
