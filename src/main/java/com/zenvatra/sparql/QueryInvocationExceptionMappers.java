/*
 * Loads every QueryInvocationExceptionMapper provider once, at class initialisation, and applies
 * them in ServiceLoader's discovery order to translate request errors.
 */
package com.zenvatra.sparql;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

public final class QueryInvocationExceptionMappers {
    private static final List<QueryInvocationExceptionMapper> MAPPERS =
        ServiceLoader.load(QueryInvocationExceptionMapper.class).stream()
            .map(ServiceLoader.Provider::get)
            .collect(Collectors.toList());

    private QueryInvocationExceptionMappers() {
    }

    // What the first registered mapper that maps the error gives, else the error itself.
    public static Throwable map(Throwable error) {
        // Mappers are tried lazily, so the stream stops at the first non-empty Optional and any
        // later mappers are not called.
        return MAPPERS.stream()
            .map(mapper -> mapper.map(error))
            .flatMap(Optional::stream)
            .findFirst()
            .orElse(error);
    }
}
