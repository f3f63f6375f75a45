package com.wellerix.nav.maintenance.background.relations.rebuilder;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.pig.model.PigRelation;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Corrector task that recreate the un-linked relations between Pig scripts and physical datasources
 * - input and output resources.
 */
public class PigRelationsRebuilder extends AbstractMRRelationsBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(PigRelationsRebuilder.class);

  PigRelationsRebuilder(RelationManagerFactory rmf, ElementManagerFactory emf,
      SourceManager sourceManager, ExtractorStateStore store,
      int solrBatchSize, int commitBatchSize, SequenceGenerator sequenceGenerator, NavOptions navOptions) {
    super(rmf, emf,sourceManager, store, solrBatchSize, commitBatchSize, sequenceGenerator, navOptions);
  }

  /**
   * Each Pig TABLE entity is checked independently for missing input and missing output flows, so
   * one entity can get both restored in the same call.
   */
  @Override
  protected void generateMissingRelations(Entity pigScript,
      ElementManager em, RelationManager rm,
      Collection<Relation> newRelations, Source hdfsSource,
      SequenceGenerator sequenceGenerator) {
    if (RelationsBuilderDao.hasNoInputDataFlows(pigScript, rm)) {
      restoreInputDataFlows(pigScript, rm, hdfsSource, newRelations);
    } if (RelationsBuilderDao.hasNoOutputDataFlows(pigScript, rm)) {
      restoreOutputDataFlows(pigScript, rm, hdfsSource, newRelations);
    }
  }

  /**
   * Creates an output data flow relation if the <code>Pig</code> relation is used as  <code>output</code> of other
   * subsequent <code>Pig</code> relations.
   *
   */
  private void restoreOutputDataFlows(Entity entity, RelationManager rm,
      final Source hdfsSource, Collection<Relation> newRelations) {
    PigRelation pigRelation = (PigRelation)entity;
    final String fileSystemPath = pigRelation.getFileSystemPath();
    boolean usedAsTargetTable = isUsedAsTargetTable(pigRelation, rm);;
    if (!usedAsTargetTable) {
      LOG.debug("Skipping output data flow creation for entity with id{} as it is not used.", entity.getId());
      return;
    }
    if (fileSystemPath != null) {
      // The target is stored as an unlinked HDFS path reference, not an entity id. The path is
      // qualified with the HDFS source URL.
      final String hdfsPathRef = HdfsIdGenerator
          .generateHDFSPathRef(HdfsIdGenerator.getQualifiedPath(fileSystemPath, hdfsSource.getSourceUrl(), null));
      LOG.debug("Restoring output data flow for {} to {}.", entity.getId(), hdfsPathRef);

      // The Pig relation is the source endpoint and the HDFS path ref is the unlinked target. The
      // relation id is drawn from the sequence only when a relation is actually built.
      final DataFlowRelation.Builder<?> builder = DataFlowRelation.builder().
          id(sequenceGenerator.getNextRelationId()).
          isUnlinked(true).
          isPropagatable(true).
          extractorRunId(pigRelation.getExtractorRunId()).
          sourceId(pigRelation.getId()).
          sourceType(pigRelation.getType()).
          sourceSourceType(pigRelation.getSourceType()).
          sourceSourceId(pigRelation.getSourceId()).
          unlinkedTargetId(hdfsPathRef).
          targetSourceType(SourceType.HDFS);
      newRelations.add(builder.build());
    }
  }

  /**
   * Creates an input data flow relation if the <code>Pig</code> relation is used as  <code>input</code> for other
   * subsequent <code>Pig</code> relations.
   *
   */
  private void restoreInputDataFlows(Entity entity, RelationManager rm,
      final Source hdfsSource,
      Collection<Relation> newRelations) {
    PigRelation pigRelation = (PigRelation) entity;
    final String fileSystemPath = pigRelation.getFileSystemPath();
    boolean usedAsSourceTable = isUsedAsSourceTable(pigRelation, rm);
    if (!usedAsSourceTable) {
      LOG.debug("Skipping output data flow creation for entity with id{} as it is not used.", entity.getId());
      return;
    }
    if (fileSystemPath != null) {
      final String hdfsPathRef = HdfsIdGenerator
          .generateHDFSPathRef(HdfsIdGenerator.getQualifiedPath(fileSystemPath, hdfsSource.getSourceUrl(), null));
      LOG.debug("Restoring input data flow for {} to {}.", entity.getId(), hdfsPathRef);
      final DataFlowRelation.Builder<?> builder = DataFlowRelation.builder()
          .id(sequenceGenerator.getNextRelationId())
          .isUnlinked(true)
          .isPropagatable(true)
          .extractorRunId(pigRelation.getExtractorRunId())
          .unlinkedSourceId(hdfsPathRef)
          .sourceSourceType(SourceType.HDFS)
          .targetId(pigRelation.getId())
          .targetType(pigRelation.getType())
          .targetSourceType(pigRelation.getSourceType())
          .targetSourceId(pigRelation.getSourceId());
      newRelations.add(builder.build());
    }
  }

  /**
   * Checks whether this relation is used as the input of some other <code>Pig</code> relation.
   *
   * @param pigRelation PigRelation.
   * @param rm RelationsManager
   * @return <code>true</code> if the relation is used as input
   */
  @VisibleForTesting
  protected boolean isUsedAsSourceTable(PigRelation pigRelation, RelationManager rm) {
    // Matches linked, non user-specified DATA_FLOW relations whose ep1 is this relation and whose
    // ep2 comes from a Pig source.
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter ouputDataFlowFilter = q.type
        .in(Relation.RelationshipType.DATA_FLOW)
        .and(q.endpoint2SourceType.in(SourceType.PIG))
        .and(FilterUtils.not(q.unlinked.isTrue()))
        .and(FilterUtils.not(q.userSpecified.isTrue()))
        .and(q.ep1Ids.in(pigRelation.getId()));
    Iterable<? extends Relation> pigDataFlowrelations = rm.query(ouputDataFlowFilter);
    return !Iterables.isEmpty(pigDataFlowrelations);
  }

  /**
   * Checks whether this relation name is used in the output location of some other <code>Pig</code> relation.
   *
   * @param pigRelation PigRelation.
   * @param rm RelationsManager
   * @return <code>true</code> if the relation is used as output
   */
  @VisibleForTesting
  protected boolean isUsedAsTargetTable(PigRelation pigRelation, RelationManager rm) {
    // Matches linked, non user-specified DATA_FLOW relations whose ep2 is this relation and whose
    // ep1 comes from a Pig source.
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter ouputDataFlowFilter = q.type
        .in(Relation.RelationshipType.DATA_FLOW)
        .and(q.endpoint1SourceType.in(SourceType.PIG))
        .and(FilterUtils.not(q.unlinked.isTrue()))
        .and(FilterUtils.not(q.userSpecified.isTrue()))
        .and(q.ep2Ids.in(pigRelation.getId()));
    Iterable<? extends Relation> pigDataFlowrelations = rm.query(ouputDataFlowFilter);
    return !Iterables.isEmpty(pigDataFlowrelations);
  }

  @Override
  protected Filter getTargetOperationExecutionFilter() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // Pig relations are stored as TABLE entities from the PIG source type. Those are the entities
    // this task walks.
    return q.type
        .in(EntityType.TABLE)
        .and(q.sourceType.in(SourceType.PIG));
  }

  @Override
  protected String getTaskKey() {
    return "PIG_HDFS_RELATIONS_BUILDER";
  }

  @Override
  protected Collection<String> getDependentTasks() {
    return ImmutableList.of("ORPHANED_HDFS_FLOW_RELATIONS_CLEANER");
  }
}
