package com.zenvatra.soaas.common.rdf;

import org.eclipse.rdf4j.model.impl.LinkedHashModel;

/**
 * The RDF data of one result.
 */
public class RdfTree extends LinkedHashModel {
    /**
     * LinkedHashModel is Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;
}
