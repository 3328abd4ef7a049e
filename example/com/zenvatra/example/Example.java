/*
 * Builds an in-memory RDF4J repository that checks data against one SHACL shape. It then sends an
 * insert through the mutation processor, reads the people back through the query processor and
 * asks which of three ids are stored. One endpoint and one SparqlQueryInvoker are shared by every
 * invoker, and the resolver picks the invoker for each request by the endpoint's type and the
 * request's type. Results are printed per execution index, errors first.
 */
package com.zenvatra.example;

import com.zenvatra.graphql.responder.EndpointInvokerResolver;
import com.zenvatra.graphql.responder.MutationExecutionRequest;
import com.zenvatra.graphql.responder.MutationRequestProcessor;
import com.zenvatra.graphql.responder.MutationSparqlEndpointInvoker;
import com.zenvatra.graphql.responder.QueryExecution;
import com.zenvatra.graphql.responder.QueryExecutionRequest;
import com.zenvatra.graphql.responder.QueryRequestProcessor;
import com.zenvatra.graphql.responder.QuerySparqlEndpointInvoker;
import com.zenvatra.graphql.responder.UpdateExecution;
import com.zenvatra.graphql.responder.UpdateStep;
import com.zenvatra.graphql.responder.functions.StorePresenceQueryInvoker;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.Prefixes;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.Shape;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.models.query.Query;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;
import com.zenvatra.stubs.TrackChangesSail;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.eclipse.rdf4j.sail.shacl.ShaclSail;

/**
 * Commits a mutation, reads its objects back and checks which ids exist, on an in-memory store.
 */
public class Example {
    private static final String PREFIX = "PREFIX ex: <http://example.org/> ";

    public static void main(String[] args) throws Exception {
        // The ShaclSail is the outermost layer, so each commit is checked against the shapes
        // before it reaches the change-tracking layer and the memory store beneath it.
        SailRepository repository = new SailRepository(new ShaclSail(new TrackChangesSail(new MemoryStore())));
        try (RepositoryConnection connection = repository.getConnection()) {
            // Shapes go into RDF4J's shape graph before any data, in an add of their own with no
            // explicit transaction; the shape requires every ex:Person to carry at least one
            // ex:name, which the insert below provides.
            connection.add(new StringReader("@prefix sh: <http://www.w3.org/ns/shacl#> . @prefix ex: <http://example.org/> ."
                + " ex:PersonShape a sh:NodeShape; sh:targetClass ex:Person; sh:property [ sh:path ex:name; sh:minCount 1 ] ."),
                RDFFormat.TURTLE, RDF4J.SHACL_SHAPE_GRAPH);
        }
        SparqlEndpoint endpoint = new SparqlEndpoint(repository);
        SparqlQueryInvoker sparqlInvoker = new SparqlQueryInvoker();
        // Kept in a variable so it can be closed at the end; both invokers wrap the same
        // SparqlQueryInvoker.
        MutationSparqlEndpointInvoker mutationInvoker = new MutationSparqlEndpointInvoker(sparqlInvoker);
        EndpointInvokerResolver resolver =
            new EndpointInvokerResolver(new QuerySparqlEndpointInvoker(sparqlInvoker), mutationInvoker);

        // Index 0 with one update step; the last argument is the CONSTRUCT that reads the inserted
        // names back after the update.
        UpdateExecution insert = new UpdateExecution(0, endpoint, new Mutation(OperationType.INSERT),
            List.of(new UpdateStep("insert-people",
                PREFIX + "INSERT DATA { ex:ann a ex:Person; ex:name 'Ann' . ex:bob a ex:Person; ex:name 'Bob' }")),
            PREFIX + "CONSTRUCT { ?p ex:name ?n } WHERE { ?p a ex:Person; ex:name ?n }");
        // The prefix map lets SHACL violations name a property as ex:name rather than by its full
        // IRI.
        ShaclSchema schema = new ShaclSchema(new Prefixes(Map.of("ex", "http://example.org/")));
        print("mutation", new MutationRequestProcessor()
            .process(new MutationExecutionRequest(List.of(insert), schema), resolver));

        // Runs after the mutation was processed, so it sees Ann and Bob if the insert passed
        // validation.
        QueryExecution people = new QueryExecution(0, endpoint, new Query(),
            PREFIX + "CONSTRUCT { ?p ex:name ?n } WHERE { ?p a ex:Person; ex:name ?n }");
        print("query", new QueryRequestProcessor().process(new QueryExecutionRequest(List.of(people)), resolver));

        // ex:cy is never inserted, so at most the first two of the three ids can be found in the
        // store.
        System.out.println("present: " + new StorePresenceQueryInvoker(endpoint, sparqlInvoker).executeQuery(
            new Shape("Person"), List.of("http://example.org/ann", "http://example.org/bob", "http://example.org/cy"),
            false, new OperationBuilderOptions()));

        mutationInvoker.close();
        // Shut down last, after the try block above has closed its connection.
        repository.shutDown();
    }

    private static void print(String name, List<TransformContext> contexts) {
        for (TransformContext context : contexts) {
            System.out.println(name + " " + context.getIndex() + " errors: " + context.getErrors());
            // Data is fetched only for a context without errors; otherwise a dash is printed.
            System.out.println(name + " " + context.getIndex() + " data: "
                + (context.getErrors().isEmpty() ? context.getDataOrFail() : "-"));
        }
    }
}
