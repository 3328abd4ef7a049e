/*
 * Checks that an error from a POST_COMMIT validator undoes what the update steps had committed.
 * The store starts with one person, and two updates then rename it and add and trim a second
 * person across several steps and executions. Afterwards the store must equal its start, apart
 * from the statement written by a ValidationUpdateStep, which stays in place.
 */
package com.zenvatra.graphql.responder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.models.OperationType;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.sparql.SparqlEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Models;
import org.junit.jupiter.api.Test;

class RevertTest {

    @Test
    void postCommitErrorRevertsWhatTheStepsCommitted() {
        SparqlEndpoint endpoint = Stores.endpoint("ex:p1 a ex:Person ; ex:name 'Old' .");
        // A copy of the starting statements, taken before any update runs, for the comparison at
        // the end.
        Model before = new LinkedHashModel(Stores.data(endpoint));
        // Step one renames ex:p1, step two adds ex:p2 with a type and a name, and step three drops
        // that type again. A revert must therefore undo an effect spread over several steps.
        UpdateExecution update = Stores.update(0, endpoint, OperationType.UPDATE, "ex:p1",
            "DELETE { ex:p1 ex:name ?n } INSERT { ex:p1 ex:name 'New' } WHERE { ex:p1 ex:name ?n }",
            "INSERT DATA { ex:p2 a ex:Person ; ex:name 'P2' }", "DELETE DATA { ex:p2 a ex:Person }");
        // A later step and a later execution remove what an earlier step added
        UpdateExecution later = Stores.update(1, endpoint, OperationType.UPDATE, "ex:p2",
            "DELETE DATA { ex:p2 ex:name 'P2' }");
        later.setNeedToFetchChanges(true);
        // The validation step is appended after the three plain steps of index 0.
        update.getUpdateSteps().add(new ValidationUpdateStep("check",
            Stores.PREFIX + "INSERT DATA { ex:p1 ex:checked true }"));
        update.setNeedToFetchChanges(true);
        MutationExecutionRequest request = new MutationExecutionRequest(List.of(update, later), Stores.schema());
        request.getValidators().add(Stores.validator(MutationActiveValidator.Phase.POST_COMMIT,
            (execution, invoker) -> Stores.errors("committed data refused")));
        List<Boolean> rolledBack = new ArrayList<>();
        request.getPostProcessors().add(Stores.rollbackRecorder(rolledBack));

        List<TransformContext> contexts = new MutationRequestProcessor().process(request, Stores.resolver());

        assertEquals(List.of("committed data refused"), contexts.get(0).getErrors());
        // The post-processor sees both responses, one per execution, marked rolled back.
        assertEquals(List.of(true, true), rolledBack);
        // All but what the validation step wrote is back as it was
        Model after = Stores.data(endpoint);
        // remove returns true only if an ex:checked statement existed, which proves the validation
        // step's write survived; removing it leaves the rest to compare.
        assertTrue(after.remove(null, SimpleValueFactory.getInstance().createIRI("http://ex.org/checked"), null));
        // The graphs are compared up to blank-node renaming; the message lambda prints the store
        // only when the check fails.
        assertTrue(Models.isomorphic(before, after), () -> "store holds " + after);
    }
}
