/*
 * Tests how SHACL validation in a ShaclSail-backed store shows up in mutation results. The cases
 * are a commit rejected by the PersonShape minCount rule, a step that fails to parse and rolls
 * everything back, a TransactionPolicy that ignores a step failure, and validation turned off on
 * the schema. It also checks that ValidationReportParser reads a report from plain text as it
 * reads one from the typed ValidationException.
 */
package com.zenvatra.graphql.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.models.OperationType;
import com.zenvatra.models.ShaclConstraintViolation;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.ValidationReportParser;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.TransactionControlRequest;
import com.zenvatra.sparql.TransactionPolicy;

import java.io.StringWriter;
import java.util.List;

import org.eclipse.rdf4j.common.exception.ValidationException;
import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.junit.jupiter.api.Test;

class ShaclTest {
    /**
     * Expected text of the one violation: ex:p2 is a Person with no ex:name, which PERSON_SHAPE's
     * minCount 1 forbids.
     */
    private static final String VIOLATION =
        "Object ex:PersonShape, property ex:name, focus node http://ex.org/p2, constraint MinCountConstraintComponent";

    @Test
    void shaclRejectionAtCommitIsReportedOnTheFirstUpdate() {
        SparqlEndpoint endpoint = Stores.shaclEndpoint();

        List<TransformContext> contexts = new MutationRequestProcessor()
            .process(personRequest(endpoint, Stores.schema()), Stores.resolver());

        // The violation concerns ex:p2, the subject of index 1, yet it is reported on index 0
        // alone.
        assertEquals(VIOLATION, contexts.get(0).getErrors().get(0).toString());
        assertEquals(1, contexts.get(0).getErrors().size());
        assertTrue(contexts.get(1).getErrors().isEmpty());
        // The rejected commit stores nothing, not even the valid ex:p1; the shapes sit in the
        // shape graph, which Stores.data does not read.
        assertTrue(Stores.data(endpoint).isEmpty());
    }

    @Test
    void failingStepRollsBackTheTransaction() {
        SparqlEndpoint endpoint = Stores.endpoint("");
        // The second step of index 1 puts a variable inside INSERT DATA, which is not valid there,
        // so that step fails.
        MutationExecutionRequest request = new MutationExecutionRequest(List.of(
            Stores.update(0, endpoint, OperationType.INSERT, "ex:a", "INSERT DATA { ex:a ex:name 'A' }"),
            Stores.update(1, endpoint, OperationType.INSERT, "ex:b", "INSERT DATA { ex:b ex:name 'B' }",
                "INSERT DATA { ex:b ex:age ?unbound }")), Stores.schema());

        List<TransformContext> contexts = new MutationRequestProcessor().process(request, Stores.resolver());

        // The parse error is reported on index 1, whose step failed.
        assertEquals(List.of("Expected an RDF value here, found '?' [line 2]"), contexts.get(1).getErrors());
        // Index 0's insert is gone as well, because the failure rolls back the whole transaction.
        assertTrue(Stores.data(endpoint).isEmpty());

        // A policy that ignores the failure of the last step commits the steps before it
        UpdateExecution ignoring = Stores.update(0, endpoint, OperationType.INSERT, "ex:b",
            "INSERT DATA { ex:b ex:name 'B' }", "INSERT DATA { ex:b ex:age ?unbound }");
        // onError answers null, which the test treats as ignoring the failure, so the first step's
        // insert is kept.
        ignoring.setTransactionPolicy(new TransactionPolicy() {
            @Override
            public TransactionControlRequest onError(String id, Throwable error) {
                return null;
            }
        });
        contexts = new MutationRequestProcessor()
            .process(new MutationExecutionRequest(List.of(ignoring), Stores.schema()), Stores.resolver());
        assertTrue(contexts.get(0).getErrors().isEmpty());
        // Only the first step's statement, ex:b ex:name 'B', was stored.
        assertEquals(1, Stores.data(endpoint).size());
    }

    @Test
    void validationDisabledAtTransactionLevelCommits() {
        SparqlEndpoint endpoint = Stores.shaclEndpoint();
        ShaclSchema schema = Stores.schema();
        // Turning off transaction-level validation lets the person without a name commit.
        schema.setEnabledAtTransactionLevel(false);

        List<TransformContext> contexts = new MutationRequestProcessor()
            .process(personRequest(endpoint, schema), Stores.resolver());

        assertTrue(contexts.stream().allMatch(context -> context.getErrors().isEmpty()));
        // Three statements: the type and name of ex:p1 and the type of ex:p2.
        assertEquals(3, Stores.data(endpoint).size());
    }

    @Test
    void textReportReadsAsTheTypedOne() {
        SparqlEndpoint endpoint = Stores.shaclEndpoint();
        ValidationException typed;
        // Works on the repository directly to obtain the store's own validation failure.
        try (RepositoryConnection connection = endpoint.getRepository().getConnection()) {
            connection.begin();
            connection.prepareUpdate(Stores.PREFIX + "INSERT DATA { ex:p2 a ex:Person }").execute();
            // The ShaclSail refusal arrives as a RepositoryException whose cause is the
            // ValidationException.
            RepositoryException failure = assertThrows(RepositoryException.class, connection::commit);
            typed = (ValidationException) failure.getCause();
            // Rolling back after the failed commit ends the transaction before the connection
            // closes.
            connection.rollback();
        }
        StringWriter report = new StringWriter();
        // The report model is written as Turtle and given a heading, so the failure exists only as
        // text.
        Rio.write(typed.validationReportAsModel(), report, RDFFormat.TURTLE);
        String text = "RepositoryException: Failed SHACL validation\n" + report;
        ValidationReportParser parser = new ValidationReportParser();

        // The lambda is a ValidationException whose report model comes from parseShaclReport on
        // the text, so both readings go through the same helper.
        List<String> fromText = named(parser, () -> parser.parseShaclReport(text, Stores.schema()));

        assertFalse(fromText.isEmpty());
        // Reading the text must give the same violations, in the same order, as reading the typed
        // exception.
        assertEquals(named(parser, typed), fromText);
    }

    /**
     * Parses the exception's violations, passes that list as both arguments to
     * processClusterMismatches, then returns each violation's text.
     */
    private static List<String> named(ValidationReportParser parser, ValidationException exception) {
        List<ShaclConstraintViolation> violations = parser.parse(exception, Stores.schema());
        parser.processClusterMismatches(violations, violations, Stores.schema());
        return violations.stream().map(Object::toString).toList();
    }

    // A named person beside one without the required name.
    private static MutationExecutionRequest personRequest(SparqlEndpoint endpoint, ShaclSchema schema) {
        return new MutationExecutionRequest(List.of(
            Stores.update(0, endpoint, OperationType.INSERT, "ex:p1", "INSERT DATA { ex:p1 a ex:Person; ex:name 'P' }"),
            Stores.update(1, endpoint, OperationType.INSERT, "ex:p2", "INSERT DATA { ex:p2 a ex:Person }")), schema);
    }
}
