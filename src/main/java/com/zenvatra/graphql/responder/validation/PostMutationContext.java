package com.zenvatra.graphql.responder.validation;

import java.util.HashMap;

/**
 * State shared by the post-mutation processors of one mutation, up to their finalization.
 */
public class PostMutationContext extends HashMap<String, Object> {
    /**
     * Fixed because HashMap is Serializable.
     */
    private static final long serialVersionUID = 1L;
}
