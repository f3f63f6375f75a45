package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Caches which data flow relations between sets of endpoint ids have already
 * been seen, falling back to Solr for pairs that are not cached yet.
 */
public class SparkLinkerCache {

  // Has a cache of each ep1 key to their ep2 keys.
  Map<Set<Long>, Collection<Set<Long>>> cache = Maps.newHashMapWithExpectedSize(10000);

  /**
   * Returns true if the ep1 to ep2 pair has already been seen in the cache.
   * Otherwise checks Solr for a data flow relation going from ep1 to ep2,
   * remembers the pair and returns the result of that check.
   */
  public boolean hasDataFlowRelation(Set<Long> ep1, Set<Long> ep2,
      RelationManager relationManager) {
    boolean origExists = false;
    // Keys are sets, so a set must not change after it is used as a key, or later lookups will
    // miss it.
    Collection<Set<Long>> outboundEps = cache.get(ep1);
    if (outboundEps == null) {
      outboundEps = Lists.newArrayList();
      // The empty list goes into the map first, so the add below updates the cached collection in
      // place.
      cache.put(ep1, outboundEps);
    }

    // This is a linear scan over every ep2 set already seen for this ep1.
    origExists = outboundEps.contains(ep2);
    if (!origExists) {
      // If we didn't find it in cache - call solr to verify.
      origExists = existsInSolr(ep1, ep2, relationManager);
      // The pair is remembered whatever Solr answered, so a repeated call for the same pair
      // returns true even if the first call returned false.
      outboundEps.add(ep2);
    }
    return origExists;
  }

  /**
   * Queries Solr for a data flow relation from ep1 to ep2.
   */
  private boolean existsInSolr(Set<Long> ep1, Set<Long> ep2,
      RelationManager relationManager) {
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter f = relationsQuery.ep1Ids.in(ep1)
        .and(relationsQuery.ep2Ids.in(ep2))
        .and(relationsQuery.type.eq(Relation.RelationshipType.DATA_FLOW));

    // One matching relation is enough to return true, but Iterables.size still walks the whole
    // result.
    return Iterables.size(relationManager.query(f)) > 0;
  }
}
