/*
 * Bundles the result of one execution at its request index: the operation, its RDF data, extension
 * values, errors and warnings. The four public constructors all go through one private
 * constructor, which fills in null, an empty map or an empty error list for whatever they don't
 * take. Errors are copied into a mutable list at construction, while warnings start empty and grow
 * through addWarnings. getDataOrFail separates the two outcomes by handing back the data only when
 * no errors were recorded.
 */
package com.zenvatra.rdf.transformer;

import com.zenvatra.models.Operation;
import com.zenvatra.soaas.common.exceptions.SerializableException;
import com.zenvatra.soaas.common.rdf.RdfTree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The result of one execution, at its index in the request: its data, or the errors it failed with.
 */
public class TransformContext {
    private final Operation operation;
    private final RdfTree data;
    private final Map<String, Object> extensions;
    private final List<Serializable> errors;
    private final List<Serializable> warnings = new ArrayList<>();
    private final int index;

    private TransformContext(Operation operation, RdfTree data, Map<String, Object> extensions,
                             Collection<? extends Serializable> errors, int index) {
        this.operation = operation;
        this.data = data;
        this.extensions = extensions;
        // Copied into an ArrayList so that getErrors returns a list callers can change, even when
        // the constructor was given Collections.emptyList().
        this.errors = new ArrayList<>(errors);
        this.index = index;
    }

    public TransformContext(Collection<? extends Serializable> errors, int index) {
        this(null, null, Collections.emptyMap(), errors, index);
    }

    public TransformContext(Operation operation, RdfTree data, Map<String, Object> extensions, int index) {
        this(operation, data, extensions, Collections.emptyList(), index);
    }

    public TransformContext(Operation operation, RdfTree data, Collection<? extends Serializable> errors, int index) {
        this(operation, data, Collections.emptyMap(), errors, index);
    }

    public TransformContext(Operation operation, Collection<? extends Serializable> errors, int index) {
        this(operation, null, Collections.emptyMap(), errors, index);
    }

    public void addWarnings(Collection<? extends Serializable> warnings) {
        this.warnings.addAll(warnings);
    }

    // The data; throws with the errors when there are any.
    public RdfTree getDataOrFail() {
        if (!errors.isEmpty()) {
            // Throws a fresh copy of the errors, so the exception's content doesn't change if the
            // list is modified afterwards.
            throw new SerializableException(new ArrayList<>(errors));
        }
        return data;
    }

    public int getIndex() {
        return index;
    }

    public List<Serializable> getErrors() {
        return errors;
    }

    public List<Serializable> getWarnings() {
        return warnings;
    }
}
