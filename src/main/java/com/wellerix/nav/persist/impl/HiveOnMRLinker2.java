package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hive on MR Linker.
 * Resolves the unlinked physical ends of logical-physical relations between
 * Hive operation executions and MR operation executions.
 *
 * Endpoints of this linker:
 * EP1: Hive operation execution
 * EP2: MR operation execution
 */
public class HiveOnMRLinker2 extends AbstractLongIdLinker {
  private static final Logger LOG = LoggerFactory.getLogger(HiveOnMRLinker2.class);

  public HiveOnMRLinker2(LinkerContext context) {
    super(context);
  }

  @Override
  public void link() {
    // Unlinked Hive operation execution <-> operation execution relations with physical ids
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Only relations that already carry EP2 ids and join two OPERATION_EXECUTION ends, with a Hive
    // EP1.
    Filter unlinkedHive = q.unlinked.isTrue()
        .and(q.type.eq(Relation.RelationshipType.LOGICAL_PHYSICAL))
        .and(q.endpoint1SourceType.eq(SourceType.HIVE))
        .and(q.endpoint1Type.eq(EntityType.OPERATION_EXECUTION))
        .and(q.endpoint2Type.eq(EntityType.OPERATION_EXECUTION))
        .and(q.endpoint2Ids.notNull());
    resolveRelations(context.getRm().query(unlinkedHive));
  }

  @Override
  Collection<String> getUnlinkedIds(Relation relation) {
    return relation.getUnlinkedEndPointIds();
  }

  /**
   * A relation is rewritten only when every unlinked physical id is in idMap. Otherwise it is
   * skipped whole and left as stored. Example: unlinked {a, b} with only a found gives 1 != 2, so
   * it is skipped.
   */
  @Override
  void updateRelations(Collection<Relation> relations, Map<String, Entity> idMap) {
    // This only sets ids in EP2 to found MR entities.
    Collection<Relation> updatedRelations = Lists.newArrayListWithCapacity(relations.size());
    for (Relation relation : relations) {
      Relation.Builder<?> relBuilder = relation.cloneBuilder();
      boolean fixedUnlinkedIds = false;
      final Collection<String> physicalIds = relation.getUnlinkedEndPointIds(RelationshipRole.PHYSICAL);
      // Relations with no unlinked physical ids are never added to the persisted list.
      if (!physicalIds.isEmpty()) {
        Collection<Long> longPhysicalIds = Lists.newArrayListWithCapacity(physicalIds.size());
        for (String physicalId : physicalIds) {
          if (idMap.containsKey(physicalId)) {
            longPhysicalIds.add(idMap.get(physicalId).getId());
          }
        }
        // Not all ids found in EP2 - can't update relation
        if (longPhysicalIds.size() != physicalIds.size()) {
          LOG.debug("Not all MR entities found {}.", physicalIds);
          continue;
        }
        fixedUnlinkedIds = true;
        // Replaces the EP2 ids with the resolved ones; the unlinked flag is not changed here.
        relBuilder.unlinkedEp2Ids(null)
            .ep2Ids(longPhysicalIds);
      }
      if (fixedUnlinkedIds) {
        updatedRelations.add(relBuilder.build());
      }
    }

    // Runs even when no relation was rewritten.
    context.getRm().persist(updatedRelations, true);
  }
}
