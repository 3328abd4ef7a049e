package com.zenvatra.models;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.common.exception.ValidationException;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.util.Models;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.rio.ParserConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.BasicParserSettings;

/**
 * Reads SHACL validation reports into {@link ShaclConstraintViolation}s.
 */
public class ValidationReportParser {
    private static final String SHACL_FAILURE = "Failed SHACL validation";

    public List<ShaclConstraintViolation> parse(ValidationException exception, ShaclSchema schema) {
        Model report = exception.validationReportAsModel();
        // Each sh:result object that is a resource becomes one violation; a literal object is
        // skipped.
        return report.filter(null, SHACL.RESULT, null).objects().stream()
            .filter(Resource.class::isInstance)
            .map(result -> toViolation(report, (Resource) result))
            .collect(Collectors.toList());
    }

    private ShaclConstraintViolation toViolation(Model report, Resource result) {
        // Absent properties give null; Models.getProperty picks an arbitrary one when a result has
        // several values.
        Function<IRI, Value> property = predicate -> Models.getProperty(report, result, predicate).orElse(null);
        // The casts throw ClassCastException if sh:sourceShape is a literal or
        // sh:sourceConstraintComponent is not an IRI.
        return new ShaclConstraintViolation(
            property.apply(SHACL.FOCUS_NODE),
            property.apply(SHACL.RESULT_PATH),
            property.apply(SHACL.VALUE),
            (Resource) property.apply(SHACL.SOURCE_SHAPE),
            (IRI) property.apply(SHACL.SOURCE_CONSTRAINT_COMPONENT),
            Models.getPropertyString(report, result, SHACL.RESULT_MESSAGE).orElse(null));
    }

    // The Turtle report that follows "Failed SHACL validation" in an error's text.
    public Model parseShaclReport(String text, ShaclSchema schema) {
        // Parsing starts right after the first marker: for "x Failed SHACL validation ..." the
        // marker is at 2 and is 23 long, so it starts at 25.
        String report = text.substring(text.indexOf(SHACL_FAILURE) + SHACL_FAILURE.length());
        // Blank node ids are kept so that source shapes match those of the shapes graph
        ParserConfig config = new ParserConfig().set(BasicParserSettings.PRESERVE_BNODE_IDS, true);
        try {
            return Rio.parse(new StringReader(report), RDFFormat.TURTLE, config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Resolves a violation to the node shape whose sh:property is the violation's source shape, from the given
     * sh:property statements; null when none is.
     */
    public Function<ShaclConstraintViolation, Resource> createShaclTypeResolver(List<Statement> statements) {
        // A property shape listed under several node shapes resolves to the first one in list
        // order rather than throwing.
        Map<Value, Resource> nodeShapes = statements.stream()
            .collect(Collectors.toMap(Statement::getObject, Statement::getSubject, (first, second) -> first));
        return violation -> nodeShapes.get(violation.getSourceShape());
    }

    // Names the violations whose node shape was not found by their source shape.
    public void processClusterMismatches(List<ShaclConstraintViolation> violations,
                                         List<ShaclConstraintViolation> mismatched, ShaclSchema schema) {
        for (ShaclConstraintViolation violation : mismatched) {
            // The name comes from the source shape through the schema and is set before the target
            // value is read.
            violation.setSemanticObject(ShaclConstraintViolation.nameOf(violation.getSourceShape(), schema));
            violation.parseTargetValue(schema);
        }
    }
}
