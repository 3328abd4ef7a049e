/*
 * Turns one request into tasks. Executions are grouped by endpoint in first-seen order, a subclass
 * builds the callables for each group, and all tasks run on a fresh pool that is shut down at the
 * end of every call. Results are gathered in task order, then sorted by execution index. Example:
 * indexes 0 on A, 1 on B and 2 on A group as A:[0,2] and B:[1], arrive as 0, 2, 1 and are returned
 * as 0, 1, 2.
 */
package com.zenvatra.graphql.responder;

import com.zenvatra.models.extensions.ConfigurationResolver;
import com.zenvatra.rdf.transformer.TransformContext;
import com.zenvatra.soaas.common.connection.Endpoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

/**
 * Groups a request's executions by endpoint and runs the endpoints' tasks in parallel, or one after another when
 * {@link #forceSequentialRequests()} says so.
 */
public abstract class ParallelExecutionRequestProcessor<E extends Execution, R extends ExecutionRequest<E>>
    implements ExecutionRequestProcessor {
    /**
     * Null until setConfiguration is called; only subclasses read it.
     */
    protected ConfigurationResolver configuration;

    public void setConfiguration(ConfigurationResolver configuration) {
        this.configuration = configuration;
    }

    /**
     * Subclasses override this to return true when tasks must not overlap.
     */
    protected boolean forceSequentialRequests() {
        return false;
    }

    protected abstract List<Callable<List<TransformContext>>> createEndpointRequest(Endpoint endpoint,
                                                                                    List<E> requests,
                                                                                    R request,
                                                                                    EndpointInvokerResolver invokerResolver);

    @Override
    @SuppressWarnings("unchecked")
    public List<TransformContext> process(ExecutionRequest<?> request, EndpointInvokerResolver invokerResolver) {
        R typedRequest = (R) request;
        // A LinkedHashMap keeps endpoints in the order their first execution appears; endpoints
        // are grouped by their equals and hashCode.
        Map<Endpoint, List<E>> byEndpoint = typedRequest.getExecutions().stream()
            .collect(Collectors.groupingBy(Execution::getEndpoint, LinkedHashMap::new, Collectors.toList()));
        List<Callable<List<TransformContext>>> tasks = new ArrayList<>();
        byEndpoint.forEach((endpoint, executions) ->
            tasks.addAll(createEndpointRequest(endpoint, executions, typedRequest, invokerResolver)));

        // A single thread runs the tasks in order
        ExecutorService pool = forceSequentialRequests()
            ? Executors.newSingleThreadExecutor() : Executors.newCachedThreadPool();
        List<TransformContext> contexts = new ArrayList<>();
        try {
            // invokeAll returns only after every task has finished or failed, and it returns the
            // futures in task order.
            for (Future<List<TransformContext>> result : pool.invokeAll(tasks)) {
                contexts.addAll(result.get());
            }
        } catch (ExecutionException e) {
            // The first failed task, in task order, ends the whole call, and the other tasks'
            // results are dropped.
            throw new IllegalStateException("Execution failed: " + e.getCause().getMessage(), e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while executing the request", e);
        } finally {
            pool.shutdown();
        }
        // List.sort is stable, so contexts that share an index keep their task order.
        contexts.sort(Comparator.comparingInt(TransformContext::getIndex));
        return contexts;
    }
}
