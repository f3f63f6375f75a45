/*
 * Links unlinked data-flow and control-flow relations whose two endpoints are Hive or Impala
 * fields or sub-operations. link selects them with one filter and hands them to resolveRelations.
 * updateRelations turns resolved source and target string ids into long ids through
 * getLongEntityIds. It skips a relation when one side has unlinked ids but none resolve, and
 * splits a partially resolved relation into a linked copy under a new id plus the original keeping
 * what is still unlinked.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HIVE to HIVE linker. Handles the DATA_FLOW and CONTROL_FLOW relations between fields and sub-operations.
 */
public class HiveLinker extends AbstractLongIdLinker {
  private static final Logger LOG = LoggerFactory.getLogger(HiveLinker.class);

  public HiveLinker(LinkerContext context) {
    super(context);
  }

  @Override
  public void link() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();

    Filter unlinkedFlowRelationsQuery = q.unlinked.isTrue()
        .and(q.type.in(Relation.RelationshipType.DATA_FLOW, Relation.RelationshipType.CONTROL_FLOW))
        .and(q.endpoint1SourceType.in(SourceType.HIVE, SourceType.IMPALA))
        .and(q.endpoint2SourceType.in(SourceType.HIVE, SourceType.IMPALA))
        .and(q.endpoint1Type.in(EntityType.FIELD, EntityType.SUB_OPERATION))
        .and(q.endpoint2Type.in(EntityType.FIELD, EntityType.SUB_OPERATION));

    resolveRelations(context.getRm().query(unlinkedFlowRelationsQuery));
  }

  @Override
  Collection<String> getUnlinkedIds(Relation relation) {
    return relation.getUnlinkedEndPointIds();
  }

  @Override
  void updateRelations(Collection<Relation> relations, Map<String, Entity> idMap) {
    Collection<Relation> updatedRelations = Lists.newArrayListWithCapacity(relations.size());
    for (Relation relation : relations) {
      Relation.Builder<?> relBuilder = relation.cloneBuilder();
      // Copied into sets so that duplicates collapse and Sets.difference can compute the leftovers
      // below.
      Set<String> source = Sets.newHashSet(
          relation.getUnlinkedEndPointIds(Relation.RelationshipRole.SOURCE));
      Map<String, Long> sourceEntityIds = getLongEntityIds(source, idMap);
      // An empty side needs no linking and keeps its existing endpoint ids.
      if (!source.isEmpty()) {
        if (sourceEntityIds.isEmpty()){
          // Skips the whole relation, so targets that would resolve are not linked in this pass
          // either.
          continue;
        }
        relBuilder.unlinkedEp1Ids(null).ep1Ids(sourceEntityIds.values());
      }

      Set<String> targets = Sets.newHashSet(
          relation.getUnlinkedEndPointIds(Relation.RelationshipRole.TARGET));
      Map<String, Long> targetEntityIds = getLongEntityIds(targets, idMap);
      if (!targets.isEmpty()) {
        if (targetEntityIds.isEmpty()) {
          continue;
        }
        relBuilder.unlinkedEp2Ids(null).ep2Ids(targetEntityIds.values());
      }

      // partially resolved: the linked part gets a new id, the rest stays unlinked under the original relation
      if ((sourceEntityIds.size() != source.size())
          || (targetEntityIds.size() != targets.size())) {
        // A fresh id keeps the linked copy from overwriting the original relation, which is
        // persisted with the leftover ids.
        relBuilder.id(context.getSequenceGenerator().getNextRelationId());
        Relation.Builder<?> unlinkedRelation = relation.cloneBuilder();
        unlinkedRelation
            .unlinkedEp1Ids(Sets.difference(source, sourceEntityIds.keySet()))
            .unlinkedEp2Ids(Sets.difference(targets, targetEntityIds.keySet()));
        updatedRelations.add(unlinkedRelation.build());
      }
      updatedRelations.add(relBuilder.isUnlinked(false).build());
    }
    // Persist is not called when nothing changed.
    if (!updatedRelations.isEmpty()) {
      context.getRm().persist(updatedRelations, true);
    }
  }

}
