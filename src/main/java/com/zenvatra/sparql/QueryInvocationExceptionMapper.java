package com.zenvatra.sparql;

import java.util.Optional;

/**
 * Maps an error of a request to the one to report; registered through ServiceLoader.
 */
public interface QueryInvocationExceptionMapper {
    /**
     * Empty when this mapper does not handle the error, so later mappers get to try.
     */
    Optional<Throwable> map(Throwable ex);
}
