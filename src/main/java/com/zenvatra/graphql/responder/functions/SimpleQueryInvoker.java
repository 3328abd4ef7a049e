package com.zenvatra.graphql.responder.functions;

import com.zenvatra.graphql.responder.EndpointExecutionResponse;
import com.zenvatra.graphql.responder.QueryExecution;
import com.zenvatra.graphql.responder.QueryExecutionRequest;
import com.zenvatra.graphql.responder.QuerySparqlEndpointInvoker;
import com.zenvatra.models.query.IterateOverQuery;
import com.zenvatra.models.query.Query;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.connection.EndpointProvider;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.rio.helpers.NTriplesUtil;

/**
 * Answers the __typename (rdf:type) of the ids of an {@link IterateOverQuery}.
 */
public class SimpleQueryInvoker {
    private static final ValueFactory VF = SimpleValueFactory.getInstance();

    private final EndpointProvider endpointProvider;
    private final QuerySparqlEndpointInvoker queryInvoker;

    public SimpleQueryInvoker(EndpointProvider endpointProvider, SparqlQueryInvoker sparqlInvoker) {
        this.endpointProvider = endpointProvider;
        this.queryInvoker = new QuerySparqlEndpointInvoker(sparqlInvoker);
    }

    // On failure: empty when silent, else a context holding the errors.
    public Optional<TransformContext> query(Query query, boolean silent, OperationBuilderOptions options) {
        // Any other Query type fails here with a ClassCastException.
        IterateOverQuery iteration = (IterateOverQuery) query;
        String variable = "?" + iteration.getVariable();
        // Each id is escaped before being joined into the VALUES block; with no ids the block is
        // empty and the query matches nothing.
        String ids = iteration.getIds().stream().map(SimpleQueryInvoker::escapedIri).collect(Collectors.joining(" "));
        String sparql = "CONSTRUCT { " + variable + " a ?type } WHERE { VALUES " + variable + " { " + ids + " } "
            + variable + " a ?type }";
        // The provider must return a SparqlEndpoint, or this cast fails.
        SparqlEndpoint endpoint = (SparqlEndpoint) endpointProvider.getEndpoint();
        QueryExecution execution = new QueryExecution(0, endpoint, query, sparql);
        EndpointExecutionResponse<RdfTree> response =
            queryInvoker.invoke(endpoint, new QueryExecutionRequest(Collections.singletonList(execution))).get(0);
        if (response.isValid()) {
            return Optional.of(new TransformContext(query, response.getData(), response.getExtensions(), 0));
        }
        return silent ? Optional.empty() : Optional.of(new TransformContext(query, response.getErrors(), 0));
    }

    // The id as an N-Triples IRI, with the characters that may not stand in an IRI escaped.
    private static String escapedIri(String id) {
        StringBuilder iri = new StringBuilder();
        try {
            NTriplesUtil.append(VF.createIRI(id), iri, true, true);
        } catch (IOException e) {
            // Appendable declares IOException, which a StringBuilder does not throw; the wrapping
            // only satisfies the signature.
            throw new UncheckedIOException(e);
        }
        return iri.toString();
    }
}
