package com.zenvatra.sparql;

import com.zenvatra.soaas.common.concurrent.ExecutionResponse;

import java.util.List;
import java.util.function.Function;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs requests on SPARQL endpoints, on the connection that a policy gives, or on one opened for the request and
 * closed after it when there is no policy.
 */
public class SparqlQueryInvoker {
    private static final Logger LOGGER = LoggerFactory.getLogger(SparqlQueryInvoker.class);

    private final SparqlConnectionFactory connectionFactory;

    public SparqlQueryInvoker() {
        // The default factory opens a new repository connection on every call.
        this(endpoint -> new SparqlConnection(endpoint.getRepository().getConnection()));
    }

    public SparqlQueryInvoker(SparqlConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    // The request's response, or one carrying the error it threw.
    public <T> ExecutionResponse<T> invoke(SparqlRequest<T> request, SparqlEndpoint endpoint,
                                           ConnectionReusePolicy policy) {
        try {
            return onConnection(endpoint, policy, request::execute);
        } catch (RuntimeException e) {
            LOGGER.debug("Request {} failed", request.getRequestId(), e);
            return ExecutionResponse.ofError(e, request.getRequestId());
        }
    }

    public List<Statement> fetchStatements(String txId, SparqlEndpoint endpoint, ConnectionReusePolicy policy,
                                           Resource subject, IRI predicate, Value object, Resource... contexts) {
        // Unlike invoke(), failures here are thrown to the caller rather than wrapped in a
        // response.
        LOGGER.debug("Fetching statements for transaction {}", txId);
        return onConnection(endpoint, policy, connection -> connection.getStatements(subject, predicate, object,
            contexts));
    }

    private <T> T onConnection(SparqlEndpoint endpoint, ConnectionReusePolicy policy,
                               Function<SparqlConnection, T> work) {
        // The policy owns the connection it uses; the invoker must not close it.
        if (policy != null) {
            return policy.execute(endpoint, connectionFactory, work);
        }
        // Without a policy the connection lives for this work only, so a transaction begun on it
        // cannot span later requests; those need a policy.
        try (SparqlConnection connection = connectionFactory.open(endpoint)) {
            return work.apply(connection);
        }
    }

    // Connections belong to their policies or requests: nothing is held here.
    public void close() {
    }
}
