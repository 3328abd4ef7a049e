/*
 * Tests StorePresenceQueryInvoker, which answers the rdf:type statements of those requested ids
 * that exist in the store. It checks both the shape query and the schema-wide object query. It
 * also checks that an id cannot break out of its IRI, that empty ids or an empty schema are
 * refused, and that a store which cannot open yields an empty result when silent and a
 * SerializableException otherwise.
 */
package com.zenvatra.graphql.responder.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.graphql.responder.Stores;
import com.zenvatra.models.Shape;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.soaas.common.exceptions.SerializableException;
import com.zenvatra.soaas.common.sparql.OperationBuilderOptions;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.memory.MemoryStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StorePresenceQueryInvokerTest {
    /**
     * p3 has no data in the store below, and p4 has data but is never requested.
     */
    private static final List<String> IDS = List.of("http://ex.org/p1", "http://ex.org/p2", "http://ex.org/p3");
    private static final OperationBuilderOptions OPTIONS = new OperationBuilderOptions();

    @Test
    void answersTheTypesOfTheIdsThatExist() {
        // p2 has two types, so the three type statements are one from p1 and two from p2.
        SparqlEndpoint endpoint = Stores.endpoint("ex:p1 a ex:Person . ex:p2 a ex:Person, ex:Agent . ex:p4 a ex:Person .");
        StorePresenceQueryInvoker invoker = new StorePresenceQueryInvoker(endpoint, new SparqlQueryInvoker());
        SomlSchema schema = new SomlSchema();
        // Gives the schema one object so executeObjectQuery has something to query.
        schema.getObjects().put("Object", new Shape("Object"));

        // Both query paths must give the same answer.
        for (var tree : List.of(invoker.executeQuery(new Shape("Person", new Shape("Agent")), IDS, false, OPTIONS),
            invoker.executeObjectQuery(schema, IDS, false, OPTIONS))) {
            assertEquals(3, tree.filter(null, RDF.TYPE, null).size());
            assertEquals(Set.of("http://ex.org/p1", "http://ex.org/p2"),
                tree.subjects().stream().map(Resource::stringValue).collect(Collectors.toSet()));
        }
        // An id is an escaped IRI: it cannot end the IRI and add to the query
        assertTrue(invoker.executeQuery(new Shape("Person"),
            List.of("http://ex.org/p9> a ?t } UNION { ?person a ?t . ?x <http://ex.org/y"), false, OPTIONS).isEmpty());
    }

    @Test
    void rejectsMissingInputAndFailsLoudlyUnlessSilent(@TempDir File folder) throws IOException {
        StorePresenceQueryInvoker invoker = new StorePresenceQueryInvoker(Stores.endpoint(""), new SparqlQueryInvoker());
        // An empty id list is refused.
        assertThrows(IllegalArgumentException.class, () -> invoker.executeQuery(new Shape("Person"), List.of(), false,
            OPTIONS));
        // A schema with no objects is refused.
        assertThrows(IllegalArgumentException.class, () -> invoker.executeObjectQuery(new SomlSchema(), IDS, false,
            OPTIONS));

        // A store whose data folder is a file cannot be opened
        File notAFolder = new File(folder, "store");
        // A plain file sits where MemoryStore expects its data directory, so the store fails when
        // used.
        assertTrue(notAFolder.createNewFile());
        StorePresenceQueryInvoker broken = new StorePresenceQueryInvoker(
            new SparqlEndpoint(new SailRepository(new MemoryStore(notAFolder))), new SparqlQueryInvoker());
        // With the silent flag true the failure yields an empty result.
        assertTrue(broken.executeQuery(new Shape("Person"), IDS, true, OPTIONS).isEmpty());
        // Without the silent flag the same failure is thrown as a SerializableException.
        assertThrows(SerializableException.class, () -> broken.executeQuery(new Shape("Person"), IDS, false, OPTIONS));
    }
}
