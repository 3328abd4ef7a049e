/*
 * Runs a batch of GraphQL mutations against a SPARQL endpoint as one transaction, and checks them
 * with validation before the transaction, before commit and after commit. invoke hands the work to
 * the inner MutationRequestExecutor. It validates, reads the data of delete operations up front,
 * begins the transaction, runs each execution's update steps through UpdateStepsExecutor, commits,
 * and then reads back the data of the other operations. A failed validation phase marks responses
 * for rollback, and a failure after commit also undoes the changes in a second transaction of
 * revert requests. Begin and commit failures travel as TransactionExecutionFailed and become error
 * responses; when the commit failed, any SHACL report is parsed into constraint violations.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.graphql.responder.validation.MutationActiveValidator;
import com.zenvatra.graphql.responder.validation.PostMutationContext;
import com.zenvatra.graphql.responder.validation.PostMutationProcessor;
import com.zenvatra.models.OperationType;
import com.zenvatra.models.ShaclConstraintViolation;
import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.ValidationReportParser;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.models.mutation.Mutation;
import com.zenvatra.soaas.common.CollectionsUtil;
import com.zenvatra.soaas.common.ObjectsUtil;
import com.zenvatra.soaas.common.concurrent.ExecutionResponse;
import com.zenvatra.soaas.common.concurrent.Timer;
import com.zenvatra.soaas.common.exceptions.SerializableException;
import com.zenvatra.soaas.common.logging.Loggers;
import com.zenvatra.soaas.common.rdf.EntityPoolFactory;
import com.zenvatra.soaas.common.rdf.RdfTree;
import com.zenvatra.sparql.ConnectionReusePolicy;
import com.zenvatra.sparql.QueryInvocationExceptionMappers;
import com.zenvatra.sparql.SparqlConnectionFactory;
import com.zenvatra.sparql.SparqlEndpoint;
import com.zenvatra.sparql.SparqlQueryInvoker;
import com.zenvatra.sparql.SparqlRequest;
import com.zenvatra.sparql.TransactionControlRequest;
import com.zenvatra.sparql.TransactionPolicy;
import com.zenvatra.sparql.UpdateResponse;
import com.zenvatra.sparql.UpdateResultDiff;

import java.io.Serializable;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.eclipse.rdf4j.common.exception.ValidationException;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutationSparqlEndpointInvoker implements
        EndpointInvoker<SparqlEndpoint, UpdateExecution, MutationExecutionRequest, MutationResponse> {

  private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Shared by this class's update, transaction-control and revert calls, the query invoker used
   * for reads and the post-mutation processors; close shuts it down together with them.
   */
  private final SparqlQueryInvoker sparqlInvoker;


  private final QuerySparqlEndpointInvoker queryEndpointInvoker;
  private final PostMutationProcessor.PostMutationProcessorsExecutor postMutationProcessorsExecutor;
  private final MutationRequestExecutor mutationRequestExecutor;
  private final MutationActiveValidator.MutationValidationExecutor validationExecutor;

  public MutationSparqlEndpointInvoker() {
    this(new SparqlQueryInvoker());
  }

  /**
   * Builds every collaborator around the one invoker, so reads, updates and transaction control
   * all go through the same SparqlQueryInvoker and its connection handling.
   */
  public MutationSparqlEndpointInvoker(SparqlQueryInvoker queryInvoker) {
    this.sparqlInvoker = Objects.requireNonNull(queryInvoker, "Sparql query invoker cannot be null");
    this.queryEndpointInvoker = new QuerySparqlEndpointInvoker(this.sparqlInvoker);
    this.postMutationProcessorsExecutor = new PostMutationProcessor.PostMutationProcessorsExecutor(this.sparqlInvoker);
    this.mutationRequestExecutor = new MutationRequestExecutor();
    this.validationExecutor = new MutationActiveValidator.MutationValidationExecutor();
  }

  public MutationSparqlEndpointInvoker(SparqlConnectionFactory connectionFactory) {
    this(getInvoker(connectionFactory));
  }

  /**
   * A null factory falls back to the invoker's default construction instead of failing.
   */
  private static SparqlQueryInvoker getInvoker(SparqlConnectionFactory connectionFactory) {
    if (connectionFactory != null) {
      return new SparqlQueryInvoker(connectionFactory);
    }
    return new SparqlQueryInvoker();
  }

  @Override
  public List<EndpointExecutionResponse<MutationResponse>> invoke(
      SparqlEndpoint endpoint, MutationExecutionRequest request) {
    return mutationRequestExecutor.executeMutation(endpoint, request);
  }

  @Override
  public Class<SparqlEndpoint> getEndpointType() {
    return SparqlEndpoint.class;
  }

  @Override
  public Class<MutationExecutionRequest> getExecutionRequestType() {
    return MutationExecutionRequest.class;
  }

  /**
   * Builds a successful placeholder response with an empty tree and an empty diff. It stands in
   * for executions whose validation passed, health requests, and updates whose data is filled in
   * later.
   */
  private static EndpointExecutionResponse<MutationResponse> createEmpty(UpdateExecution update) {
    return EndpointExecutionResponse.of(update, update.getOperation(),
        new MutationResponse(EntityPoolFactory.defaultPool().emptyTree(), new UpdateResultDiff()));
  }

  /**
   * Closes the shared invoker first, then the query invoker built on it, and finally stops any
   * asynchronous validation work.
   */
  @Override
  public void close() {
    sparqlInvoker.close();
    queryEndpointInvoker.close();
    validationExecutor.shutdownAsyncProcessing();
  }

  private class MutationRequestExecutor {

    /**
     * Each stage replaces the responses in updateResponseMapping, which keeps executions in
     * request order. The order of stages matters: delete targets must be read before the
     * transaction removes them, and other targets only after commit, so the reads return the
     * stored result.
     */
    private List<EndpointExecutionResponse<MutationResponse>> executeMutation(
        SparqlEndpoint endpoint, MutationExecutionRequest request) {
      Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> updateResponseMapping =
          validate(request, endpoint, MutationActiveValidator.Phase.PRE_TX);
      // When validation before the transaction fails, nothing has been sent to the store, so
      // responses are only flagged and no post actions run.
      if (containsInvalid(updateResponseMapping)) {
        updateResponseMapping.forEach(this::setRollbackStatus);
        return returnResponses(updateResponseMapping);
      }

      // The transaction id, policies and connection come from the first execution, so a batch is
      // treated as sharing one transaction.
      TransactionContext transactionContext = buildTransactionContext(updateResponseMapping.keySet(), endpoint);
      // Delete targets are fetched now because after the update they would no longer exist to
      // return in the response.
      Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> deleteOperationsReads =
          executeReads(transactionContext, this::isDelete, updateResponseMapping);

      // Gives up early only when deletes exist and every one of their reads failed. With two
      // deletes where one read works, the mutation still proceeds.
      if (!deleteOperationsReads.isEmpty()
          && deleteOperationsReads.values().stream().noneMatch(EndpointExecutionResponse::isValid)) {
        return returnResponses(deleteOperationsReads);
      }

      try {
        beginTx(transactionContext, request.getShaclSchema());
        // Stops at the first execution that comes back invalid, so the executions after it keep
        // their validation placeholders.
        executeUpdates(endpoint, updateResponseMapping);
        if (containsInvalid(updateResponseMapping)) {
          // mark all as rollback and return response
          updateResponseMapping.forEach(this::setRollbackStatus);
          callPostActions(request, updateResponseMapping);
          return returnResponses(updateResponseMapping);
        }
        // Validation errors for this phase are appended to the existing responses rather than
        // replacing them.
        validateRespMapping(request, updateResponseMapping, endpoint, MutationActiveValidator.Phase.PRE_COMMIT);
        if (containsInvalid(updateResponseMapping)) {
          // mark all as rollback and return response
          updateResponseMapping.forEach(this::setRollbackStatus);
          callPostActions(request, updateResponseMapping);
          return returnResponses(updateResponseMapping);
        }
        commitTx(transactionContext);
        // At this point the changes are already stored, so a failure here cannot be rolled back
        // and is undone by revertCommit instead.
        validateRespMapping(request, updateResponseMapping, endpoint, MutationActiveValidator.Phase.POST_COMMIT);
        if (containsInvalid(updateResponseMapping)) {
          // mark all as rollback and return
          revertCommit(request, endpoint, updateResponseMapping, transactionContext);
          return returnResponses(updateResponseMapping);
        }
      } catch (TransactionExecutionFailed tef) {
        // The policy decides what the endpoint should do with the open transaction after a begin
        // or commit failure; a null request means nothing is sent.
        TransactionControlRequest onError = transactionContext.getTransactionPolicy().onError(
            transactionContext.getTransactionId(), tef);
        if (onError != null) {
          MutationSparqlEndpointInvoker.this.sparqlInvoker.invoke(
              onError, endpoint, transactionContext.getConnectionPolicy());
        }

        updateResponseMapping.forEach(this::setRollbackStatus);
        callPostActions(request, updateResponseMapping);
        ShaclSchema shaclSchema = request.getShaclSchema();
        // The returned responses are built fresh from the exception's messages, with the data
        // still taken from updateResponseMapping.
        return new TransactionErrorHandler(shaclSchema, transactionContext)
            .transform(tef, updateResponseMapping);
      } finally {
        // Runs on success, on early return and on failure, so the connection policy is released
        // before the post-commit reads.
        transactionContext.getConnectionPolicy().close();
      }

      // Reads run only for executions that are not deletes and only after a successful commit, so
      // they see the committed data.
      Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> readResponses =
          executeReads(transactionContext, update -> !isDelete(update), updateResponseMapping);
      // replace only overwrites keys already present, so each read result takes the place of the
      // update's placeholder response.
      deleteOperationsReads.forEach(updateResponseMapping::replace);
      readResponses.forEach(updateResponseMapping::replace);

      callPostActions(request, updateResponseMapping);
      return returnResponses(updateResponseMapping);
    }

    /**
     * One PostMutationContext is shared across all executions, so processors can gather state over
     * the batch before finalizeProcessing runs once.
     */
    private void callPostActions(
        MutationExecutionRequest request,
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> updateResponseMapping) {
      PostMutationContext context = new PostMutationContext();
      updateResponseMapping
          .forEach((update, response) -> postMutationProcessorsExecutor.execute(update, response, request, context));
      postMutationProcessorsExecutor.finalizeProcessing(request, context);
    }

    /**
     * Undoes a committed batch by running a revert request for each execution in a new
     * transaction. Any TransactionExecutionFailed from begin or commit reaches the catch block of
     * executeMutation.
     */
    private void revertCommit(
        MutationExecutionRequest request,
        SparqlEndpoint endpoint,
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> updateResponseMapping,
        TransactionContext transactionContext) throws TransactionExecutionFailed {
      // A fresh random id keeps the revert apart from the committed transaction, while the
      // policies, connection and endpoint are reused.
      TransactionContext revertContext = new TransactionContext(UUID.randomUUID().toString(),
          transactionContext.getTransactionPolicy(), transactionContext.getConnectionPolicy(),
          transactionContext.getEndpoint());
      try {
        // A null schema leaves the SHACL flag on the begin request unset for the revert.
        beginTx(revertContext, null);
        // Executions are reverted last first, so a later one's changes are undone before an
        // earlier one's.
        List<UpdateExecution> updates = new ArrayList<>(updateResponseMapping.keySet());
        Collections.reverse(updates);
        // The results of the revert requests are not checked; only begin and commit failures stop
        // the revert.
        updates.stream()
            .map(MutationRevertRequest::new)
            .forEach(req -> MutationSparqlEndpointInvoker.this.sparqlInvoker.invoke(
                req, endpoint, transactionContext.getConnectionPolicy()));
        commitTx(revertContext);
      } finally {
        // Runs even if beginning or committing the revert fails, so callers always see rollback
        // status.
        updateResponseMapping.forEach(this::setRollbackStatus);
      }
      // A failed begin or commit runs the post actions in the caller's catch instead.
      callPostActions(request, updateResponseMapping);
    }

    /**
     * Updates run in the map's insertion order, and each entry's value is replaced with the result
     * of its update steps.
     */
    private void executeUpdates(
        SparqlEndpoint endpoint,
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> updateResponseMapping) {
      for (Map.Entry<UpdateExecution, EndpointExecutionResponse<MutationResponse>> entry : updateResponseMapping
          .entrySet()) {
        entry.setValue(
            new MutationSparqlEndpointInvoker.UpdateStepsExecutor(
                entry.getKey(), endpoint, sparqlInvoker).execute());
        // Stopping here leaves later entries with their earlier responses, which are still valid,
        // so only the failing entry marks the batch invalid.
        if (!entry.getValue().isValid()) {
          return;
        }
      }
    }

    /**
     * Under an all-or-nothing policy every response is marked rolled back, even valid ones.
     * Otherwise only the invalid responses are flagged.
     */
    private void setRollbackStatus(UpdateExecution execution, EndpointExecutionResponse<MutationResponse> response) {
      if (execution.getTransactionPolicy().rollBackOnSingleUpdateFailure()) {
        response.rollback(true);
      } else {
        response.rollback(!response.isValid());
      }
    }

    private List<EndpointExecutionResponse<MutationResponse>> returnResponses(
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> updateResponseMapping) {
      return new ArrayList<>(updateResponseMapping.values());
    }

    /**
     * Returns one response per execution in a LinkedHashMap, so request order is kept for the
     * update loop and for the reversed revert. Health requests skip validation and get empty
     * successful responses.
     */
    private Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> validate(MutationExecutionRequest request,
        SparqlEndpoint endpoint, MutationActiveValidator.Phase phase) {
      if (request.isHealthRequest()) {
        return request.getExecutions().stream().collect(
            Collectors.toMap(Function.identity(), MutationSparqlEndpointInvoker::createEmpty,
                CollectionsUtil.throwIfSame(), LinkedHashMap::new));
      }

      // The timer covers the validation call and the conversion of its results, and the finally
      // block logs the duration even when validation throws.
      Timer timer = Timer.start();
      try {
        return validationExecutor
            .validate(request, sparqlInvoker, endpoint, phase)
            .entrySet().stream()
            .collect(Collectors.toMap(
                Map.Entry::getKey, e -> buildEndpointResponse(e, request), CollectionsUtil.throwIfSame(),
                LinkedHashMap::new));
      } finally {
        Loggers.graphqlLogger().trace("Mutation validation for phase {} took {} ms", phase, timer.getDuration());
      }
    }

    /**
     * Warnings are copied onto the request whether or not validation passed; only the response
     * content depends on validity.
     */
    private EndpointExecutionResponse<MutationResponse> buildEndpointResponse(
        Map.Entry<UpdateExecution, OperationResponse> validationReport, MutationExecutionRequest request) {
      OperationResponse response = validationReport.getValue();
      request.addWarnings(getWarnings(response));
      if (response.isValid()) {
        return createEmpty(validationReport.getKey());
      }
      return buildErrorResponse(validationReport.getKey(), response);
    }

    /**
     * Only executions that have a validation result and failed it are rewritten; others keep their
     * current response. A rewritten response joins the existing errors, then the validation
     * errors, and still supplies the original data.
     */
    private void validateRespMapping(MutationExecutionRequest request,
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> respMapping,
        SparqlEndpoint endpoint, MutationActiveValidator.Phase phase) {
      Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> validationMapping =
          validate(request, endpoint, phase);
      respMapping.replaceAll((update, response) -> {
        EndpointExecutionResponse<MutationResponse> valResp = validationMapping.get(update);
        if (valResp != null && !valResp.isValid()) {
          return EndpointExecutionResponse.ofError(
              update, response.getOperation(), ListUtils.union(response.getErrors(), valResp.getErrors()),
              response::getData);
        }
        return response;
      });
    }

    private List<Serializable> getWarnings(OperationResponse response) {
      return response.getWarnings().stream()
          .map(OperationResponse.OperationMessage::toString)
          .collect(Collectors.toList());
    }

    /**
     * The operation is invalidated before the error response is built, so the failed mutation is
     * marked invalid for whatever reads it later.
     */
    private EndpointExecutionResponse<MutationResponse> buildErrorResponse(
        UpdateExecution update, OperationResponse response) {
      List<Serializable> errors = collectErrors(response);
      Mutation operation = update.getOperation();
      operation.invalidate();
      return EndpointExecutionResponse.ofError(update, operation, errors);
    }

    /**
     * Errors use serialize while warnings use toString, so errors keep their serialized form in
     * the response.
     */
    private List<Serializable> collectErrors(OperationResponse response) {
      return response.getErrors().stream()
          .map(OperationResponse.OperationMessage::serialize)
          .collect(Collectors.toList());
    }

    /**
     * Requires at least one update, because iterator().next() on an empty set throws
     * NoSuchElementException.
     */
    private TransactionContext buildTransactionContext(Set<UpdateExecution> updates, SparqlEndpoint endpoint) {
      UpdateExecution update = updates.iterator().next();
      String txId = update.getTxId();

      // The guard avoids building the joined list of request ids when debug logging is off.
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Wrapping multiple updates with request ids: {} in one transaction with id: {}",
            updates.stream().map(UpdateExecution::getRequestId).collect(Collectors.joining(",")), txId);
      }

      TransactionPolicy txPolicy = update.getTransactionPolicy();
      ConnectionReusePolicy connection = update.getConnectionReusePolicy();
      return new TransactionContext(txId, txPolicy, connection, endpoint);
    }

    /**
     * Works on a filtered copy, so the caller's map is untouched and decides which results to
     * merge. Each read uses the execution's own query request and keeps only the first response; a
     * failed read becomes an error response quoting the query errors.
     */
    private Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>>
    executeReads(TransactionContext context, Predicate<UpdateExecution> requestFilter,
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> map) {

      Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> copy = new LinkedHashMap<>(map);
      // keep only matched requests
      copy.keySet().removeIf(requestFilter.negate());

      // Nothing matched, so no query runs and the connection policy is not closed here.
      if (copy.isEmpty()) {
        return Collections.emptyMap();
      }

      try {
        copy.replaceAll((update, response) -> {
          EndpointExecutionResponse<RdfTree> result =
              queryEndpointInvoker.invoke(context.getEndpoint(), update.toQueryRequest()).get(0);

          if (result.isValid()) {
            return EndpointExecutionResponse.of(update, update.getOperation(),
                new MutationResponse(result.getData(), new UpdateResultDiff()));
          }

          return EndpointExecutionResponse.ofError(update, update.getOperation(), Collections.singletonList(
              "Failed to fetch data after update due to: " + result.getErrors()));
        });
      } finally {
        // The connection policy is closed after the reads even when a query throws.
        context.getConnectionPolicy().close();
      }
      return copy;
    }

    private boolean isDelete(UpdateExecution update) {
      return OperationType.DELETE.equals(update.getOperation().getOperationType());
    }

    /**
     * A null begin request from the policy means the transaction is managed manually, so nothing
     * is sent and no schema is applied.
     */
    private void beginTx(TransactionContext context, ShaclSchema schema) throws TransactionExecutionFailed {
      String txId = context.getTransactionId();
      TransactionControlRequest txRequest = context.getTransactionPolicy().onBeforeFirst(txId);

      if (txRequest == null) {
        LOGGER.debug("Skipped begin for manual Tx: {}", txId);
        return;
      }
      // The begin request turns SHACL validation on unless the schema explicitly disables it at
      // transaction level, with Boolean.TRUE as the default.
      if (null != schema) {
        txRequest.setShaclEnabled(ObjectsUtil.getOrDefault(schema.isEnabledAtTransactionLevel(), Boolean.TRUE));
      }
      ExecutionResponse<?> response =
          MutationSparqlEndpointInvoker.this.sparqlInvoker.invoke(txRequest, context.getEndpoint(), context.getConnectionPolicy());
      // false marks this as a begin failure, which TransactionErrorHandler reports without parsing
      // SHACL reports.
      if (response != null && response.getError() != null) {
        throw new TransactionExecutionFailed(false, response.getError());
      }
      LOGGER.debug("Transaction {} started successfully.", context.getTransactionId());
    }

    private boolean containsInvalid(
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> map) {
      return map.values().stream().anyMatch(response -> !response.isValid());
    }

    /**
     * Mirrors beginTx, but the error is passed through QueryInvocationExceptionMappers and the
     * exception is marked as thrown on commit, which enables SHACL report handling.
     */
    private void commitTx(TransactionContext context) throws TransactionExecutionFailed {

      String txId = context.getTransactionId();
      TransactionControlRequest request = context.getTransactionPolicy().onAfterLast(txId);
      if (request == null) {
        LOGGER.debug("Skipped commit for manual Tx: {}", txId);
        return;
      }
      ExecutionResponse<Object> response =
          MutationSparqlEndpointInvoker.this.sparqlInvoker.invoke(request, context.getEndpoint(), context.getConnectionPolicy());
      if (response != null && response.getError() != null) {
        throw new TransactionExecutionFailed(true,
            QueryInvocationExceptionMappers.map(response.getError()));
      }
      LOGGER.debug("Transaction with id: {} was committed successfully.", txId);
    }

    /**
     * Immutable bundle of transaction id, transaction policy, connection reuse policy and
     * endpoint, passed to begin, commit, reads and error handling so they all act on the same
     * transaction.
     */
    private class TransactionContext {
      private final String transactionId;
      private final TransactionPolicy transactionPolicy;
      private final ConnectionReusePolicy connectionPolicy;
      private final SparqlEndpoint endpoint;

      private TransactionContext(String transactionId, TransactionPolicy transactionPolicy,
          ConnectionReusePolicy connectionPolicy, SparqlEndpoint endpoint) {
        this.transactionId = transactionId;
        this.transactionPolicy = transactionPolicy;
        this.connectionPolicy = connectionPolicy;
        this.endpoint = endpoint;
      }

      private String getTransactionId() {
        return transactionId;
      }

      private TransactionPolicy getTransactionPolicy() {
        return transactionPolicy;
      }

      private ConnectionReusePolicy getConnectionPolicy() {
        return connectionPolicy;
      }

      private SparqlEndpoint getEndpoint() {
        return endpoint;
      }
    }

    /**
     * Carries one or more errors from a begin or commit together with where they happened.
     * getErrorMessages and getValidationExceptions split the same errors into plain messages and
     * SHACL failures.
     */
    private class TransactionExecutionFailed extends Exception {

      private static final String TRANSACTION_FAILURE = "Transaction failure: ";
      private static final long serialVersionUID = 4267627554219318588L;

      private final Collection<Throwable> errors;
      private final boolean thrownOnCommit;
      /**
       * Transient, so it is skipped when the exception is serialized.
       */
      private final transient ValidationReportParser parser = new ValidationReportParser();

      private TransactionExecutionFailed(boolean thrownOnCommit, Throwable... error) {
        this.thrownOnCommit = thrownOnCommit;
        this.errors = Arrays.asList(error);
      }

      /**
       * SHACL failures are left out here, whether they are ValidationException instances or plain
       * errors whose text mentions a failed SHACL validation, because getValidationExceptions
       * reports them. A SerializableException's serializable message is preferred, and null
       * messages are dropped.
       */
      private List<Serializable> getErrorMessages() {
        Stream<Throwable> stream = errors.stream();
        // peek logs only as the stream is consumed, which collect below makes happen.
        if (LOGGER.isDebugEnabled()) {
          stream = stream.peek(error -> LOGGER.debug(TRANSACTION_FAILURE, error));
        }
        return stream
            .filter(error -> !(error instanceof ValidationException)
                && !error.toString().contains("Failed SHACL validation"))
            .map(throwable -> throwable instanceof SerializableException ?
                ((SerializableException) throwable).messageAsSerializable() :
                throwable.getMessage())
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
      }

      /**
       * Returns the ValidationException instances first, then the text-only SHACL failures, so
       * every error dropped by getErrorMessages is reported here.
       */
      private List<ValidationException> getValidationExceptions(ShaclSchema shaclSchema) {
        List<ValidationException> exceptionList = errors.stream()
            .filter(ValidationException.class::isInstance)
            .map(ValidationException.class::cast)
            .collect(Collectors.toList());
        // SHACL failures that only carry the report as text are wrapped so the report is parsed on demand
        List<ValidationException> oldShaclErrors = errors.stream()
            .filter(error -> !(error instanceof ValidationException))
            .filter(error -> error.toString().contains("Failed SHACL validation"))
            .map(error -> (ValidationException) () -> parser.parseShaclReport(error.toString(), shaclSchema))
            .collect(Collectors.toList());
        exceptionList.addAll(oldShaclErrors);
        // The cast to Throwable makes the logger treat each exception as a throwable and log its
        // stack trace.
        if (LOGGER.isDebugEnabled()) {
          exceptionList.forEach(error -> LOGGER.debug(TRANSACTION_FAILURE, (Throwable) error));
        }
        return exceptionList;
      }

      private boolean isThrownOnCommit() {
        return thrownOnCommit;
      }
    }

    /**
     * Turns a TransactionExecutionFailed into the final list of responses. SHACL violations are
     * parsed against the request schema and the statements of the transaction's shape graph.
     */
    private class TransactionErrorHandler {

      private final ShaclSchema shaclSchema;
      private final TransactionContext context;
      private final ValidationReportParser parser = new ValidationReportParser();

      private TransactionErrorHandler(ShaclSchema shaclSchema, TransactionContext context) {
        this.shaclSchema = shaclSchema;
        this.context = context;
      }

      /**
       * A begin failure, or a commit failure without SHACL errors, yields the plain transaction
       * messages. Otherwise the SHACL violation messages come first, followed by the transaction
       * messages.
       */
      private List<EndpointExecutionResponse<MutationResponse>> transform(
          TransactionExecutionFailed exception, Map<UpdateExecution,
          EndpointExecutionResponse<MutationResponse>> updateResponse) {

        List<Serializable> txErrors = exception.getErrorMessages();
        if (!exception.isThrownOnCommit()) {
          return returnResponseWithCommonErrors(updateResponse, txErrors);
        }
        List<ValidationException> shaclValidationExceptions = exception.getValidationExceptions(shaclSchema);
        if (shaclValidationExceptions.isEmpty()) {
          return returnResponseWithCommonErrors(updateResponse, txErrors);
        }
        List<Serializable> shaclErrors = shaclValidationExceptions.stream()
            .map(this::reportShaclErrors)
            .flatMap(response -> response.getErrorMessages().stream())
            .collect(Collectors.toList());
        List<Serializable> errors = new ArrayList<>(txErrors.size() + shaclErrors.size());
        errors.addAll(shaclErrors);
        errors.addAll(txErrors);
        return returnResponseWithCommonErrors(updateResponse, errors);
      }

      private List<EndpointExecutionResponse<MutationResponse>> returnResponseWithCommonErrors(
          Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> updateResponse,
          List<Serializable> txErrors) {
        // Every execution becomes an error response, but only the first carries the error list;
        // the rest get an empty list, so each message appears once. With three executions and two
        // messages, the first response holds both and the other two hold none.
        Map<UpdateExecution, EndpointExecutionResponse<MutationResponse>> resp = new LinkedHashMap<>();
        boolean addedErrors = false;
        for (Map.Entry<UpdateExecution, EndpointExecutionResponse<MutationResponse>> entry : updateResponse.entrySet()) {
          UpdateExecution execution = entry.getKey();
          resp.put(execution, EndpointExecutionResponse
              .ofError(execution, entry.getValue().getOperation(), addedErrors ? Collections.emptyList() : txErrors,
                  () -> entry.getValue().getData()));
          addedErrors = true;
        }
        return returnResponses(resp);
      }

      /**
       * Looks up the sh:property statements of RDF4J's SHACL shape graph within the failed
       * transaction. The type resolver used for violation parsing is built from them.
       */
      private List<Statement> fetchStatements() {
        String txId = context.getTransactionId();
        SparqlEndpoint endpoint = context.getEndpoint();
        ConnectionReusePolicy connection = context.getConnectionPolicy();
        return MutationSparqlEndpointInvoker.this.sparqlInvoker.fetchStatements(txId, endpoint, connection,
            null, SHACL.PROPERTY, null, RDF4J.SHACL_SHAPE_GRAPH);
      }

      /**
       * Violations that need parsing get their actual target resolved; those whose type cannot be
       * resolved are handed to processClusterMismatches together with the full list. Each
       * violation becomes one error string in the returned response.
       */
      private OperationResponse reportShaclErrors(ValidationException violations) {
        List<ShaclConstraintViolation> errors = parser.parse(violations, shaclSchema);
        List<ShaclConstraintViolation> clusterMismatchedConstraints = new ArrayList<>();
        // The shape statements are fetched once per validation exception, and the resolver built
        // from them is reused for every violation in it.
        Function<ShaclConstraintViolation, Resource> typeResolver =
            parser.createShaclTypeResolver(fetchStatements());
        errors.stream()
            .filter(ShaclConstraintViolation::needsParsing)
            .forEach(constraint ->
                fetchActualViolation(constraint, typeResolver, clusterMismatchedConstraints));
        parser.processClusterMismatches(errors, clusterMismatchedConstraints, shaclSchema);
        OperationResponse response = new OperationResponse();
        errors.forEach(constraint -> response.addError(Objects.toString(constraint)));
        return response;
      }

      /**
       * A violation whose type resolves to null, or whose type IRI the schema prefixes reject with
       * IllegalArgumentException, is collected as a cluster mismatch instead of being parsed.
       */
      private void fetchActualViolation(ShaclConstraintViolation constraint,
          Function<ShaclConstraintViolation, Resource> typeResolver,
          List<ShaclConstraintViolation> clusterMismatchedConstraints) {
        Resource type = typeResolver.apply(constraint);
        if (null == type) {
          clusterMismatchedConstraints.add(constraint);
          return;
        }
        try {
          fetchActualViolation(constraint, shaclSchema.getPrefixes().toName(type.stringValue()));
        } catch (IllegalArgumentException iae) {
          clusterMismatchedConstraints.add(constraint);
        }
      }

      /**
       * The semantic object is set before parseTargetValue runs, because that parse works from it.
       */
      private void fetchActualViolation(ShaclConstraintViolation constraint, String object) {
        constraint.setSemanticObject(object);
        constraint.parseTargetValue(shaclSchema);
      }
    }
  }

  /**
   * Runs the ordered update steps of one execution, surrounding each with the policy's before-each
   * and after-each transaction requests. A failed update becomes a rollback, or an ignored failure
   * when the policy asks for no rollback.
   */
  public static class UpdateStepsExecutor {

    final UpdateExecution request;
    final SparqlEndpoint endpoint;
    final SparqlQueryInvoker sparqlInvoker;

    public UpdateStepsExecutor(
        UpdateExecution request, SparqlEndpoint endpoint, SparqlQueryInvoker sparqlInvoker) {
      this.request = request;
      this.endpoint = endpoint;
      this.sparqlInvoker = sparqlInvoker;
    }

    public EndpointExecutionResponse<MutationResponse> execute() {
      List<UpdateStep> updateSteps = request.getUpdateSteps();
      // An execution with no steps counts as a successful, empty update.
      if (updateSteps.isEmpty()) {
        return MutationSparqlEndpointInvoker.createEmpty(request);
      }

      EndpointExecutionResponse<MutationResponse> response = null;
      for (UpdateStep updateStep : updateSteps) {
        response = executeUpdateStep(updateStep);
        // A null response means a failure was ignored by the policy, so the loop goes on to the
        // next step.
        if (response != null && !response.isValid()) {
          return response;
        }
      }
      // Returns the last step's response, or an empty one if that step's failure was ignored.
      return response != null ? response : MutationSparqlEndpointInvoker.createEmpty(request);
    }

    /**
     * RollBackException is the only failure converted here; the update's cause is wrapped in an
     * Error and handed to rollBack.
     */
    private EndpointExecutionResponse<MutationResponse> executeUpdateStep(UpdateStep updateStep) {
      EndpointExecutionResponse<MutationResponse> response;
      try {
        response = executeMutation(updateStep);
      } catch (RollBackException re) {
        response = rollBack(new Error(re.getCause()));
      }
      return response;
    }

    /**
     * Returns the error response from a failed before-each or after-each request, or an empty
     * success. A failed update or an unexpected response type is thrown as RollBackException.
     */
    private EndpointExecutionResponse<MutationResponse> executeMutation(UpdateStep updateStep) {
      TransactionPolicy txPolicy = request.getTransactionPolicy();
      Function<String, TransactionControlRequest> onBeforeEach = txPolicy::onBeforeEach;

      // Request logging is turned off on the before-each request only; a null request from the
      // policy stays null and nothing is sent.
      EndpointExecutionResponse<MutationResponse> beforeUpdate =
          performTxRequest(updateStep.getRequestId(), onBeforeEach.andThen(updateLoggingPolicy()));

      if (beforeUpdate != null) {
        return beforeUpdate;
      }

      SparqlRequest<String> updateRequest = createUpdateRequest(updateStep);
      ConnectionReusePolicy reusePolicy = request.getConnectionReusePolicy();
      ExecutionResponse<?> response = sparqlInvoker.invoke(updateRequest, endpoint, reusePolicy);

      Throwable rollbackCause = null;
      // An endpoint error takes precedence; any non-null response that is not an UpdateResponse is
      // also treated as failure. A null response counts as success.
      if (response != null && response.getError() != null) {
        rollbackCause = response.getError();
      } else if (response != null && !(response instanceof UpdateResponse)) {
        rollbackCause = new IllegalStateException("Unexpected response for a query update: " + response);
      }

      if (rollbackCause != null) {
        throw new RollBackException(rollbackCause);
      }

      EndpointExecutionResponse<MutationResponse> afterUpdate =
          performTxRequest(updateStep.getRequestId(), txPolicy::onAfterEach);

      // A successful after-each request yields null, so the empty success response below is
      // returned.
      if (afterUpdate != null && !afterUpdate.isValid()) {
        return afterUpdate;
      }
      return MutationSparqlEndpointInvoker.createEmpty(request);
    }

    /**
     * Passes null through unchanged, so a policy without a before-each request still skips it.
     */
    @NotNull
    private Function<TransactionControlRequest, TransactionControlRequest> updateLoggingPolicy() {
      return transactionControlRequest -> {
        if (transactionControlRequest != null) {
          return transactionControlRequest
              .disableRequestLogging();
        }
        return null;
      };
    }

    private EndpointExecutionResponse<MutationResponse> performTxRequest(
        String requestId, Function<String, TransactionControlRequest> txStepBuilder) {
      return executeTxCtrlRequest(txStepBuilder.apply(requestId));
    }

    /**
     * The policy receives the original throwable from the Error and may return null, which means
     * the failure is ignored and logged. If the rollback request also fails, both the update error
     * and the rollback error are reported.
     */
    protected EndpointExecutionResponse<MutationResponse> rollBack(Error rollbackCause) {
      TransactionControlRequest rollBack =
          request.getTransactionPolicy().onError(request.getRequestId(), rollbackCause.getCause());

      if (rollBack == null) {
        LOGGER.info("Ignoring exception for update failure: {}", rollbackCause);
        return null;
      }

      LOGGER.warn("Rolling back transaction due to failure: {}", rollbackCause);
      ExecutionResponse<?> rollBackResponse =
          sparqlInvoker.invoke(rollBack, endpoint, request.getConnectionReusePolicy());

      if (rollBackResponse != null && rollBackResponse.getError() != null) {
        return reportErrors(
            Arrays.asList(rollbackCause, new Error(rollBackResponse.getError())),
            "Error during transaction rollback: ");
      }
      return reportErrors(Collections.singletonList(rollbackCause), "Transaction rollbacked due to: ");
    }

    /**
     * Returns null both when there is nothing to send and when the request succeeded, so callers
     * treat null as "continue".
     */
    private EndpointExecutionResponse<MutationResponse>
    executeTxCtrlRequest(TransactionControlRequest txRequest) {

      if (txRequest == null) {
        return null;
      }
      ExecutionResponse<?> txCtrlResponse =
          sparqlInvoker.invoke(txRequest, endpoint, request.getConnectionReusePolicy());

      if (txCtrlResponse != null && txCtrlResponse.getError() != null) {
        return reportErrors(
            Collections.singletonList(new Error(txCtrlResponse.getError())),
            "Error before update execution: ");
      }
      return null;
    }

    /**
     * Builds an error response for the execution's query, with an empty tree and diff as data.
     * Each error is logged at debug with the given message and contributes its message to the
     * list.
     */
    protected EndpointExecutionResponse<MutationResponse> reportErrors(Collection<Error> errors, String message) {
      return EndpointExecutionResponse.ofError(
          request.getQuery(),
          request.getQuery().getGraphQuery(),
          errors.stream()
              .peek(error -> LOGGER.debug(message, error.getCause()))
              .map(Error::getMessage)
              .collect(Collectors.toList()), () -> new MutationResponse(
              EntityPoolFactory.defaultPool().emptyTree(), new UpdateResultDiff()));
    }

    private SparqlRequest<String> createUpdateRequest(UpdateStep updateStep) {
      return updateStep.toSparqlRequest(request.getSchema());
    }

    /**
     * Unchecked, so it can leave executeMutation without being declared; executeUpdateStep catches
     * it.
     */
    private static class RollBackException extends RuntimeException {

      private static final long serialVersionUID = -4564160302094130165L;

      RollBackException(Throwable cause) {
        super(cause);
      }
    }

    /**
     * Pairs a throwable with the message to report for it, which may be a serializable structure
     * rather than a string.
     */
    public static class Error {

      Throwable cause;
      Serializable message;

      /**
       * Looks for a serializable message along the cause chain; if none is found, message stays
       * null and getMessage falls back to the cause's own message.
       */
      public Error(Throwable cause) {
        this.cause = cause;
        extractSerializedMessage(cause);
      }

      public Error(Throwable cause, Serializable message) {
        this.cause = cause;
        this.message = message;
      }

      /**
       * Takes the first SerializableException found from the outermost cause inwards, so an outer
       * one wins over any it wraps.
       */
      private void extractSerializedMessage(Throwable cause) {
        for (Throwable curr = cause; curr != null; curr = curr.getCause()) {
          if (curr instanceof SerializableException) {
            this.message = ((SerializableException) curr).messageAsSerializable();
            break;
          }
        }
      }

      public Throwable getCause() {
        return cause;
      }

      /**
       * An explicit or extracted message wins; otherwise the cause's plain message is used.
       */
      public Serializable getMessage() {
        return message != null ? message : cause.getMessage();
      }

      public void setMessage(Serializable message) {
        this.message = message;
      }
    }

  }
}
