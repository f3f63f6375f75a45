/*
 * Turns an export request into lineage batches: each next() takes up to batchSize requested entity
 * ids, builds a lineage graph for them and returns its nodes. The request's direction and length
 * become one offset and length that every batch reuses. A single cache lives for the whole
 * iteration, and each batch's nodes are added to it before being returned.
 */
package com.wellerix.nav.lineage.export;

import com.wellerix.nav.lineage.LineageBuilder;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.LineageResponse;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An iterator for fetching full lineage paths.
 */
public class LineageCalculatorIterator implements Iterator<Collection<LineageNode>> {

  /**
   * Static, so one builder is shared by all instances; each next() sets the listed fields again
   * before calling build().
   */
  static final LineageBuilder.Builder builder = LineageBuilder.Builder.builder();
  final RelationManager rm;
  final ElementManager em;
  final NavOptions navOptions;
  final long lineageOptions;
  final LineageCalculatorCacheImpl cache;
  int offset;
  int length;
  int batchSize;
  Iterator<Long> entityIdIterator;

  public LineageCalculatorIterator(ElementManager em, RelationManager rm,
      NavOptions navOptions, ExportRequest request, int batchSize) {
    calculateOffsets(request.getDirection(), request.getLength());
    this.lineageOptions = request.getLineageOptions();
    this.rm = rm;
    this.em = em;
    this.navOptions = navOptions;
    this.cache = new LineageCalculatorCacheImpl(navOptions
        .getLineageExportCacheSize());
    this.batchSize = batchSize;
    this.entityIdIterator = request.getRequestedEntityIds().iterator();
  }

  /**
   * Upstream starts the window desiredLength steps behind the seed: UPSTREAM with 3 gives offset
   * -3 and length 3, while DOWNSTREAM with 3 gives offset 0 and length 3.
   */
  private void calculateOffsets(LineageExportDirection direction, int desiredLength) {
    if (direction == LineageExportDirection.UPSTREAM) {
      this.offset = -1 * desiredLength;
      this.length = desiredLength;
    } else {
      this.offset = 0;
      this.length = desiredLength;
    }
  }

  @Override
  public boolean hasNext() {
    return entityIdIterator.hasNext();
  }

  @Override
  public Collection<LineageNode> next() {
    if (!entityIdIterator.hasNext()) {
      throw new NoSuchElementException("No more elements.");
    }
    Collection<LineageNode> nodes = Lists.newArrayList();
    Set<Long> entityIdsToFetchLinegeFor = Sets.newHashSet();
    // Stops at batchSize ids or when the ids run out, so the last batch may be smaller; a repeated
    // id within one batch collapses in the set.
    for (int count = 0; count < batchSize && entityIdIterator.hasNext(); count ++) {
      entityIdsToFetchLinegeFor.add(entityIdIterator.next());
    }
    LineageBuilder lineageBuilder = builder
        .navOptions(navOptions)
        .relationManager(rm)
        .elementManager(em)
        .entityIds(entityIdsToFetchLinegeFor)
        .cache(cache)
        .offset(offset)
        .length(length)
        .lineageOptions(lineageOptions)
        .build();
    LineageResponse lineageResponse = lineageBuilder.getLineageGraph();
    // The cache is updated before returning, so the next batch's build can use these nodes.
    cache.updateCache(lineageResponse.getNodes());
    nodes.addAll(lineageResponse.getNodes());
    return nodes;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
