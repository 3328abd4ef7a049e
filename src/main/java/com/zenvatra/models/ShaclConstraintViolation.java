/*
 * Carries the parts of one SHACL validation result, plus two names filled in later: the semantic
 * object through setSemanticObject and the property through parseTargetValue. toString joins them
 * into one message.
 */
package com.zenvatra.models;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;

/**
 * One result of a SHACL validation report.
 */
public class ShaclConstraintViolation {
    private final Value focusNode;
    private final Value path;
    private final Value value;
    private final Resource sourceShape;
    private final IRI constraintComponent;
    private final String message;
    private String semanticObject;
    private String property;

    public ShaclConstraintViolation(Value focusNode, Value path, Value value, Resource sourceShape,
                                    IRI constraintComponent, String message) {
        this.focusNode = focusNode;
        this.path = path;
        this.value = value;
        this.sourceShape = sourceShape;
        this.constraintComponent = constraintComponent;
        this.message = message;
    }

    /**
     * Package-private, so only code in the same package can read the source shape.
     */
    Resource getSourceShape() {
        return sourceShape;
    }

    // True until the violated object is named.
    public boolean needsParsing() {
        return semanticObject == null;
    }

    public void setSemanticObject(String semanticObject) {
        this.semanticObject = semanticObject;
    }

    // Names the violated property by the schema's prefixes.
    public void parseTargetValue(ShaclSchema schema) {
        property = path == null ? null : nameOf(path, schema);
    }

    // The prefixed name of a value, or its full text when no prefix fits.
    static String nameOf(Value iri, ShaclSchema schema) {
        try {
            return schema.getPrefixes().toName(iri.stringValue());
        } catch (IllegalArgumentException noPrefix) {
            // Falls back to the full IRI text when no namespace matches.
            return iri.stringValue();
        }
    }

    @Override
    public String toString() {
        // A null value or message is left out entirely, while a null object or property prints as
        // null; the constraint shows only its local name, such as MinCountConstraintComponent.
        return "Object " + semanticObject + ", property " + property + ", focus node " + focusNode
            + (value != null ? ", value " + value : "")
            + ", constraint " + (constraintComponent != null ? constraintComponent.getLocalName() : null)
            + (message != null ? ": " + message : "");
    }
}
