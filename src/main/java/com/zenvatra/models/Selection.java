/*
 * Holds one selected field: its name, where it is defined (as text and as a shape) and its nested
 * selections, all filled through setters.
 */
package com.zenvatra.models;

import java.util.List;

/**
 * A selected field of a query.
 */
public class Selection {
    private String name;
    private String definedIn;
    private Shape definedInType;
    /**
     * Child selections, making a tree; null until set.
     */
    private List<Selection> selections;

    public void setName(String name) {
        this.name = name;
    }

    public void setDefinedIn(String definedIn) {
        this.definedIn = definedIn;
    }

    public void setDefinedInType(Shape definedInType) {
        this.definedInType = definedInType;
    }

    public void setSelections(List<Selection> selections) {
        this.selections = selections;
    }
}
