/*
 * A query operation whose name, return type (as a name and as a Shape), arguments and selections
 * all start null and are filled in one setter at a time.
 */
package com.zenvatra.models.query;

import com.zenvatra.models.Operation;
import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;

import java.util.List;

public class Query extends Operation {
    private String name;
    private String returnType;
    private Shape returnTypeInstance;
    private Arguments arguments;
    /**
     * The list is stored as given, without a copy, so later changes to the caller's list show
     * through.
     */
    private List<Selection> selections;

    public void setName(String name) {
        this.name = name;
    }

    public void setReturnType(String returnType) {
        this.returnType = returnType;
    }

    public void setReturnTypeInstance(Shape returnTypeInstance) {
        this.returnTypeInstance = returnTypeInstance;
    }

    public void setArguments(Arguments arguments) {
        this.arguments = arguments;
    }

    public void setSelections(List<Selection> selections) {
        this.selections = selections;
    }
}
