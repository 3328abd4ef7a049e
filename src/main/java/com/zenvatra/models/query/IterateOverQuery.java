package com.zenvatra.models.query;

import java.util.Collection;

/**
 * A query answered once for each of the given ids, bound to the variable.
 */
public class IterateOverQuery extends Query {
    private final Collection<String> ids;
    private final String variable;

    public IterateOverQuery(Collection<String> ids, String variable) {
        // Kept as given, not copied, so later changes to the collection show in getIds().
        this.ids = ids;
        this.variable = variable;
    }

    public Collection<String> getIds() {
        return ids;
    }

    public String getVariable() {
        return variable;
    }
}
