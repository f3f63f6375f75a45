package com.wellerix.nav.maintenance.purge.common;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A class that, given a set of entity ids, finds relations that have one or more of these entity ids
 * as endpoint and removes them from the corresponding endpoint set.
 * If any endpoints are left after relation update, the updated relation is persisted.
 * If all endpoints are removed, the relation is removed.
 */
public class RelationUpdater {
  private final RelationManager rm;
  private final int queryBatchSize;
  private final int commitBatchSize;

  /**
   * endpointIds holds the opposite-side endpoint ids of the relations that were deleted.
   */
  public static class UpdateResult {
    public UpdateResult(int numUpdated, int numDeleted,  Set<Long> endpointIds) {
      this.endpointIds = endpointIds;
      this.numUpdated = numUpdated;
      this.numDeleted = numDeleted;
    }

    public final int numUpdated;
    public final int numDeleted;
    public Set<Long> endpointIds = Sets.newHashSet();
  }

  public RelationUpdater(RelationManager rm, int queryBatchSize, int commitBatchSize) {
    this.rm = rm;
    this.queryBatchSize = queryBatchSize;
    this.commitBatchSize = commitBatchSize;
  }

  /**
   * Remove the endpoint ids provided in entityIdsToRemove for the provided role from all relations
   * @param entityIdsToRemove the entity ids to remove from the endpoint set for the provided role
   * @param role the role of the endpoint (1/2)
   * @param relationsFilter an additional filter for the relations
   * @return the number of updated and deleted relations, and the endpoint ids on the other side
   * of the relations that were deleted.
   */
  public UpdateResult updateRelationForEntities(Set<Long> entityIdsToRemove,
                                        Relation.RelationshipRole role, Filter relationsFilter) {
    // Any role whose schema field is not ENDPOINT1_IDS is handled as the endpoint-2 side, both in
    // the query and when collecting the other side's ids.
    boolean isEndpoint1 = role.getSchemaField() == SchemaField.ENDPOINT1_IDS;
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    // Matches relations that have at least one of the given ids on the role's side and that also
    // pass relationsFilter.
    final Filter query = (isEndpoint1 ? relationsQuery.ep1Ids : relationsQuery.ep2Ids)
      .in(entityIdsToRemove).terms().and(relationsFilter);
    Set<Long> relationsToDelete = Sets.newHashSet();
    List<Relation> relationsToAdd = Lists.newLinkedList();
    Set<Long> otherEpIds = Sets.newHashSet();
    int updated = 0, deleted = 0;
    for (Relation relation : getRelations(query)) {
      // The Sets.difference view is copied into a new set. For example, endpoints {1,2,3} minus
      // {2} leaves {1,3}, so the relation is updated; minus {1,2,3} leaves nothing, so it is
      // deleted.
      Set<Long> filteredEpIds = Sets.newHashSet(
        Sets.difference(Sets.newHashSet(relation.getEndPointIds(role)), entityIdsToRemove));
      if (filteredEpIds.isEmpty()) {
        relationsToDelete.add(relation.getId());
        // Other-side endpoint ids are collected only for deleted relations, not for updated ones.
        otherEpIds.addAll(relation.getEndPointIds(isEndpoint1 ? Relation.RelationshipRole.ENDPOINT2 :
                                                  Relation.RelationshipRole.ENDPOINT1));
      } else {
        relationsToAdd.add(relation.cloneBuilder().epIds(role, filteredEpIds).build());
      }
      // Flushes as soon as either pending collection reaches commitBatchSize. The counts are read
      // before the collections are replaced, so each flushed relation is counted exactly once.
      if (relationsToAdd.size() >= commitBatchSize || relationsToDelete.size() >= commitBatchSize) {
        flush(relationsToDelete, relationsToAdd);
        updated += relationsToAdd.size();
        deleted += relationsToDelete.size();
        relationsToAdd = Lists.newLinkedList();
        relationsToDelete = Sets.newHashSet();
      }
    }
    // Flushes the last partial batch; nothing is written if no matching relation was found.
    if (!relationsToAdd.isEmpty() || !relationsToDelete.isEmpty()) {
      flush(relationsToDelete, relationsToAdd);
      updated += relationsToAdd.size();
      deleted += relationsToDelete.size();
    }
    return new UpdateResult(updated, deleted, otherEpIds);
  }

  /**
   * Updated relations are persisted before deletions are issued. An empty collection causes no
   * call.
   */
  private void flush(Set<Long> relationsToDelete, Collection<Relation> relationsToAdd) {
    if (!relationsToAdd.isEmpty()) {
      rm.persist(relationsToAdd, true);
    }
    if (!relationsToDelete.isEmpty()) {
      rm.deleteByIds(FluentIterable.from(relationsToDelete)
        .transform(Functions.toStringFunction()).toList());
    }
  }

  private Iterable<? extends Relation> getRelations(Filter query) {
    return rm.query(query, 51200, queryBatchSize);
  }
}
