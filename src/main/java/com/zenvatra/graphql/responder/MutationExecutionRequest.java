/*
 * Adds to the list of executions a mutation's SHACL schema, a health flag and two mutable lists,
 * one of post-mutation processors and one of active validators, that callers fill after
 * construction.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.graphql.responder.validation.PostMutationProcessor;
import com.zenvatra.models.ShaclSchema;

import java.util.ArrayList;
import java.util.List;

public class MutationExecutionRequest extends ExecutionRequest<UpdateExecution> {
    private final ShaclSchema shaclSchema;
    /**
     * Filled through getPostProcessors; starts empty.
     */
    private final List<PostMutationProcessor> postProcessors = new ArrayList<>();
    private final List<MutationActiveValidator> validators = new ArrayList<>();
    private boolean healthRequest;

    public MutationExecutionRequest(List<UpdateExecution> executions, ShaclSchema shaclSchema) {
        super(executions);
        this.shaclSchema = shaclSchema;
    }

    public ShaclSchema getShaclSchema() {
        return shaclSchema;
    }

    // A health request runs without validators.
    public boolean isHealthRequest() {
        return healthRequest;
    }

    public void setHealthRequest(boolean healthRequest) {
        this.healthRequest = healthRequest;
    }

    public List<PostMutationProcessor> getPostProcessors() {
        return postProcessors;
    }

    public List<MutationActiveValidator> getValidators() {
        return validators;
    }

    @Override
    public MutationExecutionRequest createCopyFor(List<UpdateExecution> executions) {
        // The copy shares the schema and the processor and validator objects but gets its own
        // lists, so adding to one request's lists leaves the other's unchanged; its warnings start
        // as a copy of this request's current warnings.
        MutationExecutionRequest copy = new MutationExecutionRequest(executions, shaclSchema);
        copy.addWarnings(getWarnings());
        copy.setHealthRequest(healthRequest);
        copy.postProcessors.addAll(postProcessors);
        copy.validators.addAll(validators);
        return copy;
    }
}
