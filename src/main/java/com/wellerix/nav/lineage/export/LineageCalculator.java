package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.api.LineageNode;

import java.io.Closeable;
import java.util.Collection;

/**
 * The lineage calculator takes an {@link ExportRequest} object to create
 * an {@link Iterable} over batches of {@link LineageNode}
 */
public interface LineageCalculator extends Closeable {
    /**
     * Returns batches in iteration order. Callers may receive empty batches.
     */
    Iterable<Collection<LineageNode>> calculateLineage(ExportRequest exportRequest);
}
