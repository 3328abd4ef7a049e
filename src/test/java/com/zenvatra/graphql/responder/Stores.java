/*
 * Builds in-memory RDF4J stores and the request parts that the responder tests share. Each
 * endpoint stacks a ShaclSail over a TrackChangesSail over a MemoryStore. Data loads as Turtle
 * with the ex: prefix added, and data reads back only the default graph. The update, validator,
 * errors and rollbackRecorder helpers turn strings and lambdas into the UpdateExecution,
 * MutationActiveValidator, OperationResponse and PostMutationProcessor objects that the processors
 * consume.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.graphql.responder.validation.PostMutationProcessor;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;
import com.zenvatra.stubs.TrackChangesSail;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;

/**
 * In-memory stores and the requests that the tests send to them.
 */
public final class Stores {
    /**
     * Put in front of every SPARQL text built here so steps and queries can use ex: undeclared;
     * the trailing space separates it from the text.
     */
    public static final String PREFIX = "PREFIX ex: <http://ex.org/> ";
    /**
     * A single shape: every ex:Person needs at least one ex:name.
     */
    public static final String PERSON_SHAPE = "@prefix sh: <http://www.w3.org/ns/shacl#> . @prefix ex: <http://ex.org/> ."
        + " ex:PersonShape a sh:NodeShape; sh:targetClass ex:Person; sh:property [ sh:path ex:name; sh:minCount 1 ] .";

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private Stores() {
    }

    public static SparqlEndpoint endpoint(String turtle) {
        // ShaclSail checks shapes at commit, so any endpoint that later gets shapes validates its
        // transactions.
        SparqlEndpoint endpoint =
            new SparqlEndpoint(new SailRepository(new ShaclSail(new TrackChangesSail(new MemoryStore()))));
        // An empty turtle string adds no statements.
        load(endpoint, turtle);
        return endpoint;
    }

    /**
     * With no contexts given, the statements go to the default graph; try-with-resources closes
     * the connection.
     */
    public static void load(SparqlEndpoint endpoint, String turtle, Resource... contexts) {
        try (RepositoryConnection connection = endpoint.getRepository().getConnection()) {
            connection.add(new StringReader("@prefix ex: <http://ex.org/> . " + turtle), RDFFormat.TURTLE, contexts);
        } catch (IOException e) {
            // A read failure from the StringReader is rethrown unchecked, so callers need no
            // throws clause.
            throw new UncheckedIOException(e);
        }
    }

    public static SparqlEndpoint shaclEndpoint() {
        SparqlEndpoint endpoint = endpoint("");
        // The shapes go into RDF4J's shape graph, where ShaclSail reads them, so they never show
        // up in data.
        load(endpoint, PERSON_SHAPE, RDF4J.SHACL_SHAPE_GRAPH);
        return endpoint;
    }

    // The statements of the default graph.
    public static Model data(SparqlEndpoint endpoint) {
        try (RepositoryConnection connection = endpoint.getRepository().getConnection()) {
            // The (Resource) null cast selects the default graph alone, whereas passing no context
            // would return every graph. The statements are copied into a model before the
            // connection closes.
            return new LinkedHashModel(connection.getStatements(null, null, null, (Resource) null).stream().toList());
        }
    }

    public static ShaclSchema schema() {
        // The schema knows only the ex: prefix.
        return new ShaclSchema(new Prefixes(Map.of("ex", "http://ex.org/")));
    }

    // An update of the given SPARQL steps that reads back the statements of its subject.
    public static UpdateExecution update(int index, SparqlEndpoint endpoint, OperationType type, String subject,
                                         String... steps) {
        List<UpdateStep> updateSteps = new ArrayList<>();
        for (String step : steps) {
            // Each step gets a random UUID as its id and the ex: prefix in front of its text.
            updateSteps.add(new UpdateStep(UUID.randomUUID().toString(), PREFIX + step));
        }
        // The CONSTRUCT reads back every statement of the subject, e.g. ex:a ?p ?o for subject
        // ex:a.
        return new UpdateExecution(index, endpoint, new Mutation(type), updateSteps,
            PREFIX + "CONSTRUCT { " + subject + " ?p ?o } WHERE { " + subject + " ?p ?o }");
    }

    public static EndpointInvokerResolver resolver() {
        // A query invoker and a mutation invoker, so one resolver serves both processors.
        return new EndpointInvokerResolver(new QuerySparqlEndpointInvoker(new SparqlQueryInvoker()),
            new MutationSparqlEndpointInvoker());
    }

    public static OperationResponse errors(String... messages) {
        OperationResponse response = new OperationResponse();
        // With no messages the response holds no errors, which the tests use as a passing result.
        List.of(messages).forEach(response::addError);
        return response;
    }

    public static MutationActiveValidator validator(MutationActiveValidator.Phase phase,
            BiFunction<UpdateExecution, SparqlQueryInvoker, OperationResponse> check) {
        // A validator with a fixed phase whose validate ignores the endpoint and hands the update
        // and invoker to check.
        return new MutationActiveValidator() {
            @Override
            public Phase getPhase() {
                return phase;
            }

            @Override
            public OperationResponse validate(UpdateExecution update, SparqlEndpoint endpoint,
                                              SparqlQueryInvoker sparqlInvoker) {
                return check.apply(update, sparqlInvoker);
            }
        };
    }

    // Records whether each response it sees is marked rolled back.
    public static PostMutationProcessor rollbackRecorder(List<Boolean> rolledBack) {
        return (response, update, endpoint, sparqlInvoker, context) -> {
            // Returns a response with no errors, so recording adds nothing to the results.
            rolledBack.add(response.isRollback());
            return errors();
        };
    }
}
