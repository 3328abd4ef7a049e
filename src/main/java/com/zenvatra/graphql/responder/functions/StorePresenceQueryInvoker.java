/*
 * Builds and runs a query that asks the store only for the __typename of a given set of ids, so
 * the returned tree carries no more than the type of each id. executeObjectQuery resolves the
 * shape registered under "Object" and hands off to executeQuery. executeQuery builds the query in
 * createTypeQuery and runs it through the SimpleQueryInvoker created once in the constructor. An
 * empty result falls back to an empty tree from the default entity pool.
 */
package com.zenvatra.graphql.responder.functions;

import com.zenvatra.models.Selection;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.IterateOverQuery;
import com.zenvatra.models.query.Query;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.connection.Endpoint;
import com.zenvatra.soaas.common.rdf.EntityPoolFactory;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Objects;

public class StorePresenceQueryInvoker {
    private final SimpleQueryInvoker simpleQuery;

    public StorePresenceQueryInvoker(Endpoint endpoint, SparqlQueryInvoker sparqlInvoker) {
        simpleQuery = new SimpleQueryInvoker(
                Objects.requireNonNull(() -> endpoint, "'endpoint' argument shouldn't be null"),
                Objects.requireNonNull(sparqlInvoker, "'sparqlInvoker' argument shouldn't be null")
        );
    }

    public RdfTree executeObjectQuery(SomlSchema schema, Collection<String> ids, boolean silent,
            OperationBuilderOptions options) {
        // Looks the ids up through the generic 'Object' shape
        Objects.requireNonNull(schema, "Schema cannot be null");
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("Shape and ids should not be null");
        }

        // No other shape is consulted; if this lookup yields null, executeQuery's shape check
        // turns that into an IllegalArgumentException.
        Shape shape = schema.getObjects().get("Object");
        return executeQuery(shape, ids, silent, options);
    }

    public RdfTree executeQuery(Shape shape, Collection<String> ids, boolean silent, OperationBuilderOptions options) {
        if (shape == null || ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("Shape and ids should not be null");
        }

        Query query = createTypeQuery(shape, ids);
        // The invoker's result may be empty; the tree then comes from the default pool instead of
        // null being returned.
        return simpleQuery.query(query, silent, options)
                .map(TransformContext::getDataOrFail)
                .orElseGet(EntityPoolFactory.defaultPool()::emptyTree);
    }

    private Query createTypeQuery(Shape shape, Collection<String> ids) {
        String shapeId = shape.getId();
        // The query name and the iteration key are the lower-cased shape id, while the return type
        // keeps its case: for a shape id "Person" these become "person", "person" and "Person".
        Query query = new IterateOverQuery(ids, shapeId.toLowerCase());
        query.setName(shapeId.toLowerCase());
        query.setReturnType(shapeId);
        query.setReturnTypeInstance(shape);
        query.setArguments(new Arguments());

        Selection typeSelection = new Selection();
        typeSelection.setName("__typename");
        // __typename is declared on the first parent shape that forEachParentShape yields, or on
        // the shape itself when it yields none; a shape with parents A then B uses A.
        Shape parent = shape.forEachParentShape()
                .findFirst()
                .orElse(shape);
        typeSelection.setDefinedIn(parent.asGraphQl());
        typeSelection.setDefinedInType(parent);
        // __typename is a scalar leaf, so it gets an empty list of sub-selections and stands as
        // the query's only field.
        typeSelection.setSelections(new LinkedList<>());
        query.setSelections(Collections.singletonList(typeSelection));

        return query;
    }
}
