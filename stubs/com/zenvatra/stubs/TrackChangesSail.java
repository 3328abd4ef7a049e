/*
 * STAND-IN, not library code: the store-side change tracking that the library expects of its SPARQL store, for the
 * tests and the example on the in-memory RDF4J store. Put it under the ShaclSail, over the MemoryStore.
 * - An added statement [] <http://www.zenvatra.com/track-changes> "ID" is swallowed; from then on what the
 *   transaction adds and removes is recorded under ID (until the next such statement).
 * - On commit the records are kept for good in the graphs <http://www.zenvatra.com/added/ID> and
 *   <http://www.zenvatra.com/removed/ID> of a side store; on rollback they are dropped.
 * - A query whose dataset (FROM) names only such graphs is answered from the side store; all else is delegated.
 */
package com.zenvatra.stubs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.Iterations;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.NotifyingSail;
import org.eclipse.rdf4j.sail.NotifyingSailConnection;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.SailConnectionListener;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.helpers.NotifyingSailConnectionWrapper;
import org.eclipse.rdf4j.sail.helpers.NotifyingSailWrapper;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

public class TrackChangesSail extends NotifyingSailWrapper {
    private static final ValueFactory VF = SimpleValueFactory.getInstance();
    private static final String NAMESPACE = "http://www.zenvatra.com/";
    private static final IRI TRACK_CHANGES = VF.createIRI(NAMESPACE + "track-changes");

    private final MemoryStore changes = new MemoryStore();

    public TrackChangesSail(NotifyingSail baseSail) {
        super(baseSail);
    }

    @Override
    public void init() {
        super.init();
        changes.init();
    }

    @Override
    public void shutDown() {
        super.shutDown();
        changes.shutDown();
    }

    @Override
    public NotifyingSailConnection getConnection() {
        return new TrackingConnection(super.getConnection());
    }

    private class TrackingConnection extends NotifyingSailConnectionWrapper implements SailConnectionListener {
        private final Model pending = new LinkedHashModel();
        private String id;

        TrackingConnection(NotifyingSailConnection wrapped) {
            super(wrapped);
            wrapped.addConnectionListener(this);
        }

        @Override
        public void addStatement(Resource subj, IRI pred, Value obj, Resource... contexts) {
            if (!startsTracking(pred, obj)) {
                super.addStatement(subj, pred, obj, contexts);
            }
        }

        @Override
        public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts) {
            if (!startsTracking(pred, obj)) {
                super.addStatement(op, subj, pred, obj, contexts);
            }
        }

        private boolean startsTracking(IRI pred, Value obj) {
            if (TRACK_CHANGES.equals(pred)) {
                id = obj.stringValue();
            }
            return TRACK_CHANGES.equals(pred);
        }

        @Override
        public void statementAdded(Statement st) {
            record("added/", st);
        }

        @Override
        public void statementRemoved(Statement st) {
            record("removed/", st);
        }

        private void record(String change, Statement st) {
            if (id != null) {
                pending.add(st.getSubject(), st.getPredicate(), st.getObject(), VF.createIRI(NAMESPACE + change + id));
            }
        }

        @Override
        public void commit() {
            super.commit();
            try (SailConnection side = changes.getConnection()) {
                side.begin();
                pending.forEach(st -> side.addStatement(st.getSubject(), st.getPredicate(), st.getObject(),
                    st.getContext()));
                side.commit();
            }
            forget();
        }

        @Override
        public void rollback() {
            super.rollback();
            forget();
        }

        private void forget() {
            pending.clear();
            id = null;
        }

        @Override
        public CloseableIteration<? extends BindingSet> evaluate(TupleExpr tupleExpr, Dataset dataset,
                                                                 BindingSet bindings, boolean includeInferred) {
            if (!namesOnlyChanges(dataset)) {
                return super.evaluate(tupleExpr, dataset, bindings, includeInferred);
            }
            try (SailConnection side = changes.getConnection()) {
                List<BindingSet> results = Iterations.asList(side.evaluate(tupleExpr, dataset, bindings,
                    includeInferred));
                return new CloseableIteratorIteration<>(results.iterator());
            }
        }

        private boolean namesOnlyChanges(Dataset dataset) {
            if (dataset == null) {
                return false;
            }
            Set<IRI> graphs = new HashSet<>(dataset.getDefaultGraphs());
            graphs.addAll(dataset.getNamedGraphs());
            return !graphs.isEmpty() && graphs.stream().allMatch(graph ->
                graph.stringValue().startsWith(NAMESPACE + "added/")
                    || graph.stringValue().startsWith(NAMESPACE + "removed/"));
        }
    }
}
