/*
 * Hands out one shared EntityPool, whose emptyTree returns a new, empty RdfTree on every call.
 */
package com.zenvatra.soaas.common.rdf;

public final class EntityPoolFactory {
    private static final EntityPool DEFAULT_POOL = new EntityPool();

    private EntityPoolFactory() {
    }

    public static EntityPool defaultPool() {
        return DEFAULT_POOL;
    }

    public static class EntityPool {
        public RdfTree emptyTree() {
            return new RdfTree();
        }
    }
}
