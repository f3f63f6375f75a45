/*
 * Links HDFS relations whose endpoints are still string ids. It runs three relation queries and
 * passes their combined results to resolveRelations, while getUnlinkedIds supplies every unlinked
 * endpoint id of a relation. updateRelations receives a map from string id to resolved entity. It
 * rewrites parent and child endpoints to long ids, fills a missing child entity type, clears the
 * unlinked flag once nothing stays unlinked, and persists the rewritten relations that pass
 * validation as one batch.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HDFS to HDFS Relation linker.
 * Unlinked Relations are of 3 Categories
 *    1) PARENT_CHILD relations that have unlinked Parent Id
 *    2)Source Flow relations where the source is an unlinked HDFS entities.
 *    3)Target Flow relations where the target is an unlinked HDFS entities.
 * Unlinked ids in the relations are converted into long based relation.
 */
public class HdfsToHdfsLinker extends AbstractLongIdLinker {
  private static final Logger LOG =
      LoggerFactory.getLogger(HdfsToHdfsLinker.class);

  public HdfsToHdfsLinker(LinkerContext context) {
    super(context);
  }

  @Override
  public void link() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();

    // Requires ep1Ids to be null, so only parent-child relations whose parent has no long id yet
    // are picked up.
    Filter unlinkedParentChild = q.unlinked.isTrue()
        .and(q.type.eq(Relation.RelationshipType.PARENT_CHILD))
        .and(q.endpoint1SourceType.eq(SourceType.HDFS))
        .and(q.endpoint1Type.eq(EntityType.DIRECTORY))
        .and(q.ep1Ids.isNull());

    Filter unlinkedSourceDataFlow = q.unlinked.isTrue()
        .and(q.type.eq(Relation.RelationshipType.DATA_FLOW))
        .and(q.endpoint1SourceType.eq(SourceType.HDFS))
        .and(q.endpoint1Type.eq(EntityType.DIRECTORY));

    Filter unlinkedTargetDataFlow = q.unlinked.isTrue()
        .and(q.type.eq(Relation.RelationshipType.DATA_FLOW))
        .and(q.endpoint2SourceType.eq(SourceType.HDFS))
        .and(q.endpoint2Type.eq(EntityType.DIRECTORY));

    Iterable<? extends Relation> parentChildRelations = context.getRm().query(unlinkedParentChild);
    Iterable<? extends Relation> sourceDataFlowRelations = context.getRm().query(unlinkedSourceDataFlow);
    Iterable<? extends Relation> targetDataFlowRelations = context.getRm().query(unlinkedTargetDataFlow);

    // Iterables.concat chains the three results as a lazy view without copying or removing
    // duplicates, so a relation matching both data-flow filters appears twice.
    Iterable<? extends Relation> relations = Iterables
        .concat(parentChildRelations, sourceDataFlowRelations, targetDataFlowRelations);
    resolveRelations(relations);
  }

  @Override
  Collection<String> getUnlinkedIds(Relation relation) {
    return relation.getUnlinkedEndPointIds();
  }

  @Override
  void updateRelations(Collection<Relation> relations, Map<String, Entity> idMap) {
    Collection<Relation> updatedRelations = Lists.newArrayListWithCapacity(relations.size());

    for (Relation relation : relations) {
      Collection<String> parent = relation.getUnlinkedEndPointIds(Relation.RelationshipRole.PARENT);
      Relation.Builder<?> relBuilder = relation.cloneBuilder();
      boolean isUpdated = false;

      // The emptiness check keeps getOnlyElement from throwing on an empty collection. It still
      // throws IllegalArgumentException if a relation carries more than one unlinked parent id.
      if (!parent.isEmpty() && idMap.containsKey(Iterables.getOnlyElement(parent))) {
        Entity entity = idMap.get(Iterables.getOnlyElement(parent));
        relBuilder
            .unlinkedEp1Ids(null)
            .ep1Ids(Collections.singleton(entity.getId()));
        isUpdated = true;
      }

      Collection<String> children = relation.getUnlinkedEndPointIds(Relation.RelationshipRole.CHILD);
      EntityType childType = null;
      if (!children.isEmpty()) {
        // A set, so two string ids that resolve to the same entity collapse into one long id.
        Collection<Long> childrenId = Sets.newHashSetWithExpectedSize(children.size());
        for (String childId : children) {
          if (idMap.containsKey(childId)) {
            Entity entity = idMap.get(childId);
            childrenId.add(entity.getId());
            // Ends up as the type of the last child resolved in iteration order.
            childType = entity.getType();
          }
        }
        if (!childrenId.isEmpty()) {
          isUpdated = true;
          relBuilder
              .unlinkedEp2Ids(null)
              .ep2Ids(childrenId);
        }
      }

      // Fills the child endpoint type only when it is missing. If no child was resolved above, the
      // type comes from looking up the relation's existing long child ids.
      if (relation.getEndPointType(Relation.RelationshipRole.CHILD) == null) {
        if (childType == null) {
          Collection<Long> childIds = relation.getEndPointIds(Relation.RelationshipRole.CHILD);
          Set<? extends Entity> entities = context.getEm().findByLongIds(childIds);
          for (Entity entity : entities) {
            // the type of the first child is used
            childType = entity.getType();
            break;
          }
        }
        // Marks the relation as updated even if no child type was found, so ep2Type may be set to
        // null.
        isUpdated = true;
        relBuilder.ep2Type(childType);
      }

      // The first build is only used to test for remaining unlinked ids. The builder is built
      // again with the flag cleared.
      Relation updatedRelation = relBuilder.build();
      // mark the relation as linked once no unlinked endpoints remain
      if (updatedRelation.getUnlinkedEndPointIds().isEmpty()) {
        relBuilder.isUnlinked(false);
        updatedRelation = relBuilder.build();
      }
      // Relations with no change are left out of the batch.
      if (isUpdated) {
        try {
          updatedRelation.validate();
          updatedRelations.add(updatedRelation);
        } catch (IllegalStateException e) {
          LOG.warn("Found invalid relation while linking relation with id {}. {}",
              updatedRelation.getId(), e);
        }
      }
    }
    context.getRm().persist(updatedRelations, true);
  }

}
