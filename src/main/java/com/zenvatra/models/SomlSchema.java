/*
 * Keeps shapes keyed by id in a LinkedHashMap, so iteration follows insertion order.
 */
package com.zenvatra.models;

import java.util.LinkedHashMap;
import java.util.Map;

public class SomlSchema {
    private final Map<String, Shape> objects = new LinkedHashMap<>();

    // Shapes by id.
    public Map<String, Shape> getObjects() {
        return objects;
    }
}
