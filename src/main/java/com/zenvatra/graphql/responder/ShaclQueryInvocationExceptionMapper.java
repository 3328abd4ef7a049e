/*
 * Walks an exception's cause chain and returns the first ValidationException found, or an empty
 * result if the chain has none.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.sparql.QueryInvocationExceptionMapper;

import java.util.Optional;

import org.eclipse.rdf4j.common.exception.ValidationException;

public class ShaclQueryInvocationExceptionMapper implements QueryInvocationExceptionMapper {
    @Override
    public Optional<Throwable> map(Throwable ex) {
        Throwable e = ex;
        while (e != null && !(e instanceof ValidationException)) {
            e = e.getCause();
        }
        return Optional.ofNullable(e);
    }
}
