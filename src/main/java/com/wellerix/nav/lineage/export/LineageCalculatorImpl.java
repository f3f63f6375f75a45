/*
 * Wraps an element manager and a relation manager so that a lineage export can be produced as an
 * iterable of node batches. Each iteration delegates to a new LineageCalculatorIterator built from
 * the request and the batch size. Every iterator shares the same managers, and those managers are
 * closed through close.
 */
package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * The lineage calculator implementation produces the lineage of an
 * {@link ExportRequest} in batches, using a {@link LineageCalculatorIterator}.
 */
public class LineageCalculatorImpl implements LineageCalculator {

    private static final int DEFAULT_BATCH_SIZE = 1;

    private final RelationManager rm;
    private final ElementManager em;
    private final NavOptions navOptions;
    private final int batchSize;

    public LineageCalculatorImpl(ElementManager em, RelationManager rm, NavOptions navOptions,
            int batchSize) {
        Preconditions.checkNotNull(em);
        Preconditions.checkNotNull(rm);
        Preconditions.checkNotNull(navOptions);
        // The batch size must be 1 or more; the shorter constructor uses 1.
        Preconditions.checkArgument(batchSize > 0);
        this.rm = rm;
        this.em = em;
        this.navOptions = navOptions;
        this.batchSize = batchSize;
    }

    public LineageCalculatorImpl(ElementManager em, RelationManager rm, NavOptions navOptions) {
        this(em, rm, navOptions, DEFAULT_BATCH_SIZE);
    }

    @Override
    public Iterable<Collection<LineageNode>> calculateLineage(final ExportRequest request) {
        // Nothing is computed here; work starts when iterator is called, and each call starts a
        // fresh LineageCalculatorIterator over the same managers.
        return new Iterable<Collection<LineageNode>>() {
            @Override
            public Iterator<Collection<LineageNode>> iterator() {
                return new LineageCalculatorIterator(em, rm, navOptions, request, batchSize);
            }
        };
    }

    @Override
    public void close() throws IOException {
        rm.close();
        em.close();
    }
}
