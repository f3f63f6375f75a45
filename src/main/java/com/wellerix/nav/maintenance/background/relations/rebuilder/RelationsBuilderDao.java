/*
 * Static helpers for relation rebuilders. They read entities from the element store newest-id
 * first, query the relation store for HDFS data-flow and parent-child relations, and create
 * unlinked data-flow relations from raw path lists. Each apply method first checks that the entity
 * has no linked HDFS data flow in that direction. It then keeps only HDFS paths, turns them into
 * path references and adds at most one relation to the caller's collection; nothing is written to
 * a store here. Each created relation takes one id from the sequence generator, and no id is taken
 * when the method returns false.
 */
package com.wellerix.nav.maintenance.background.relations.rebuilder;

import static com.wellerix.nav.persist.solr.SolrQueryBuilder.fromEntities;
import static com.wellerix.nav.persist.solr.SolrQueryBuilder.fromRelations;
import static com.wellerix.nav.persist.solr.filter.FilterUtils.not;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.SolrQuery;

public class RelationsBuilderDao {
  public static Iterable<? extends Entity> getEntities(ElementManager em,
      Filter filter, Long maxEntityId) {
    // Uses id as the only sort key, with no identity tie-breaker.
    return getEntitiesSortedByDescId(em, filter, maxEntityId, false);
  }

  /**
   * The id bound is exclusive (lt). A caller paging backwards can pass the smallest id of the last
   * batch to get the next older batch: after a batch ending at id 500, passing 500 returns ids 499
   * and below.
   */
  protected static Iterable<? extends Entity> getEntitiesSortedByDescId(
      ElementManager em, Filter filter, Long maxEntityId,
      boolean includeIdentityForSorting) {

    EntitiesQuery q = fromEntities();
    // A null bound means the query covers all ids.
    if (maxEntityId != null) {
      filter = filter.and(q.id.lt(maxEntityId));
    }
    // Sort descending by id
    filter.addOrderBy(SolrQuery.SortClause.desc(q.id.getName()));
    // Identity is added after id, so it only orders entities that share an id.
    if (includeIdentityForSorting) {
      filter.addOrderBy(SolrQuery.SortClause.desc(q.identity.getName()));
    }

    return em.query(filter);
  }

  /**
   * Returns true only when a relation was added. It returns false when inputs are null or empty,
   * when the entity already has a linked HDFS input data flow, or when no path is HDFS. All HDFS
   * inputs go into one relation as its unlinked sources, so inputs of three HDFS paths and one
   * non-HDFS path give one relation with three source references.
   */
  public static boolean applyInputDataFlows(Entity targetEntity,
      Collection<String> inputs, Collection<Relation> newRelations,
      SequenceGenerator sequenceGenerator, RelationManager rm) {
    // The empty check comes first, so the relation store is not queried for null or empty inputs.
    if (!CollectionUtils.isEmpty(inputs) && hasNoInputDataFlows(targetEntity,
        rm)) {
      Collection<String> qualifiedPathRefs =
          Lists.<String> newLinkedList();
      for (String path : inputs) {
        // Non-HDFS paths are dropped. If no path is HDFS, no relation is added.
        if (SourceType.HDFS == MRUtils.getSourceTypeFromPath(path)) {
          qualifiedPathRefs.add(HdfsIdGenerator.generateHDFSPathRef(path));
        }
      }

      if (qualifiedPathRefs.isEmpty()) {
        return false;
      }

      // The source side has no entity id. Only its type (DIRECTORY), its source type (HDFS) and
      // the unlinked path references describe it. Every target field and the extractor run id are
      // copied from the target entity.
      DataFlowRelation rel = DataFlowRelation.builder()
          .id(sequenceGenerator.getNextRelationId())
          .unlinkedSourceIds(qualifiedPathRefs)
          .sourceType(EntityType.DIRECTORY)
          .sourceSourceType(SourceType.HDFS)
          .targetId(targetEntity.getId())
          .targetType(targetEntity.getType())
          .targetSourceType(targetEntity.getSourceType())
          .targetSourceId(targetEntity.getSourceId())
          .isPropagatable(true)
          .isUnlinked(true)
          .extractorRunId(targetEntity.getExtractorRunId())
          .build();

      newRelations.add(rel);
      return true;
    }
    return false;
  }

  public static boolean hasNoInputDataFlows(Entity targetEntity,
      RelationManager rm) {
    Iterable<? extends Relation> inputDataFlowRelations = getInputDataFlowRelations(
        targetEntity, rm);
    return Iterables.isEmpty(inputDataFlowRelations);
  }

  /**
   * Matches DATA_FLOW relations that are not flagged unlinked, whose endpoint1 source type is HDFS
   * and whose ep2 ids contain this entity's id.
   */
  public static Iterable<? extends Relation> getInputDataFlowRelations(
      Entity targetEntity, RelationManager rm) {
    RelationsQuery q = fromRelations();
    Filter inputDataFlowFilter = q.type.in(
        Relation.RelationshipType.DATA_FLOW)
        .and(q.endpoint1SourceType.in(SourceType.HDFS))
        .and(not(q.unlinked.isTrue()))
        .and(q.ep2Ids.in(targetEntity.getId()));

    return rm.query(inputDataFlowFilter);
  }

  public static boolean hasNoOutputDataFlows(Entity sourceEntity,
      RelationManager rm) {
    Iterable<? extends Relation> outputDataFlowRelations = getOutputDataFlowRelations(
        sourceEntity, rm);
    return Iterables.isEmpty(outputDataFlowRelations);
  }

  /**
   * Mirrors the input query with the ends swapped: endpoint2 must be HDFS and ep1 ids must contain
   * the entity id.
   */
  protected static Iterable<? extends Relation> getOutputDataFlowRelations(
      Entity sourceEntity, RelationManager rm) {
    RelationsQuery q = fromRelations();
    Filter ouputDataFlowFilter = q.type.in(
        Relation.RelationshipType.DATA_FLOW)
        .and(q.endpoint2SourceType.in(SourceType.HDFS))
        .and(not(q.unlinked.isTrue()))
        .and(q.ep1Ids.in(sourceEntity.getId()));
    return rm.query(ouputDataFlowFilter);
  }

  /**
   * Same rules as applyInputDataFlows, with the entity as the source. The HDFS paths become
   * unlinked target references of type DIRECTORY, and the source fields and extractor run id come
   * from the entity.
   */
  protected static boolean applyOutputDataFlows(Entity sourceEntity,
      Collection<String> outputs, Collection<Relation> newRelations,
      SequenceGenerator sequenceGenerator, RelationManager rm) {

    if (!CollectionUtils.isEmpty(outputs)
        && hasNoOutputDataFlows(sourceEntity, rm)) {
      Collection<String> qualifiedPathRefs = Lists.<String> newLinkedList();
      for (String path : outputs) {
        if (SourceType.HDFS == MRUtils.getSourceTypeFromPath(path)) {
          qualifiedPathRefs.add(HdfsIdGenerator.generateHDFSPathRef(path));
        }
      }

      if (qualifiedPathRefs.isEmpty()) {
        return false;
      }

      DataFlowRelation rel = DataFlowRelation.builder()
          .id(sequenceGenerator.getNextRelationId())
          .sourceId(sourceEntity.getId())
          .sourceType(sourceEntity.getType())
          .sourceSourceType(sourceEntity.getSourceType())
          .sourceSourceId(sourceEntity.getSourceId())
          .targetSourceType(SourceType.HDFS)
          .unlinkedTargetIds(qualifiedPathRefs)
          .targetType(EntityType.DIRECTORY)
          .isPropagatable(true)
          .isUnlinked(true)
          .extractorRunId(sourceEntity.getExtractorRunId())
          .build();

      newRelations.add(rel);
      return true;
    }
    return false;
  }

  /**
   * Same filter as getInputDataFlowRelations, except that it keeps only relations flagged
   * unlinked.
   */
  public static Iterable<? extends Relation> getUnlinkedInputDataFlowRelations(
      Entity targetEntity, RelationManager rm) {
    RelationsQuery q = fromRelations();
    Filter inputDataFlowFilter = q.type.in(
        Relation.RelationshipType.DATA_FLOW)
        .and(q.endpoint1SourceType.in(SourceType.HDFS))
        .and(q.unlinked.isTrue())
        .and(q.ep2Ids.in(targetEntity.getId()));
    return rm.query(inputDataFlowFilter);
  }

  /**
   * The output counterpart of the unlinked input query: endpoint2 is HDFS and ep1 ids contain the
   * entity id.
   */
  public static Iterable<? extends Relation> getUnlinkedOutputDataFlowRelations(
      Entity sourceEntity, RelationManager rm) {
    RelationsQuery q = fromRelations();
    Filter inputDataFlowFilter = q.type.in(
        Relation.RelationshipType.DATA_FLOW)
        .and(q.endpoint2SourceType.in(SourceType.HDFS))
        .and(q.unlinked.isTrue())
        .and(q.ep1Ids.in(sourceEntity.getId()));
    return rm.query(inputDataFlowFilter);
  }

  /**
   * Takes an OperationExecution and passes it where an Entity is expected.
   */
  public static boolean hasNoUnlinkedOutputDataFlows(
      OperationExecution sourceEntity, RelationManager rm) {
    return Iterables.isEmpty(getUnlinkedOutputDataFlowRelations(sourceEntity,
        rm));
  }

  public static boolean hasNoUnlinkedInputDataFlows(
      OperationExecution targetEntity, RelationManager rm) {
    return Iterables.isEmpty(getUnlinkedInputDataFlowRelations(targetEntity,
        rm));
  }

  public static Iterable<? extends Entity> getFsEntityByIdentity(
      List<String> paths, ElementManager em) {
    Filter filter = fromEntities().identity.in(paths).terms();
    return em.query(filter);
  }

  /**
   * Finds PARENT_CHILD relations whose endpoint2 is an HDFS element with an id in childIds. Each
   * clause builds its filter from a new fromRelations() query.
   */
  public static Iterable<? extends Relation> getRelationsByChildIds(
      List<Long> childIds, RelationManager rm) {
    return rm.query(fromRelations().
        type.in(Relation.RelationshipType.PARENT_CHILD)
        .and(fromRelations().endpoint2SourceType.in(SourceType.HDFS))
        .and(fromRelations().ep2Ids.in(childIds)));
  }
}
