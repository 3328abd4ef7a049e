/*
 * Names a shape by id and links it to any number of parent shapes, which are read back as a
 * stream.
 */
package com.zenvatra.models;

import java.util.List;
import java.util.stream.Stream;

public class Shape {
    private final String id;
    private final List<Shape> parents;

    public Shape(String id, Shape... parents) {
        this.id = id;
        // List.of gives an unmodifiable list and rejects null elements.
        this.parents = List.of(parents);
    }

    public String getId() {
        return id;
    }

    public Stream<Shape> forEachParentShape() {
        return parents.stream();
    }

    // The GraphQL type name of the shape.
    public String asGraphQl() {
        return id;
    }
}
