/*
 * Turns IRIs into prefixed names through a prefix-to-namespace map, which is kept as given.
 */
package com.zenvatra.models;

import java.util.Comparator;
import java.util.Map;

public class Prefixes {
    private final Map<String, String> namespaces;

    // prefix -> namespace
    public Prefixes(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    // prefix:local through the longest namespace that the IRI starts with.
    public String toName(String iri) {
        return namespaces.entrySet().stream()
            .filter(namespace -> iri.startsWith(namespace.getValue()))
            .max(Comparator.comparingInt(namespace -> namespace.getValue().length()))
            .map(namespace -> namespace.getKey() + ":" + iri.substring(namespace.getValue().length()))
            .orElseThrow(() -> new IllegalArgumentException("No prefix for " + iri));
    }
}
