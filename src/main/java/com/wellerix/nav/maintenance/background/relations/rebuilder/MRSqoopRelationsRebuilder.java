package com.wellerix.nav.maintenance.background.relations.rebuilder;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.model.JobExecution;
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
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MR background task updater for SQOOP jobs.
 */
public class MRSqoopRelationsRebuilder extends AbstractMRRelationsBuilder {
  private static final Logger LOGGER = LoggerFactory.getLogger(MRSqoopRelationsRebuilder.class);

  /**
   * Package-private constructor.
   */
  MRSqoopRelationsRebuilder(RelationManagerFactory rmf, ElementManagerFactory emf,
      SourceManager sourceManager, ExtractorStateStore store, int solrBatchSize, int commitBatchSize,
      SequenceGenerator sequenceGenerator, NavOptions navOptions) {
    super(rmf, emf, sourceManager, store, solrBatchSize, commitBatchSize, sequenceGenerator, navOptions);
  }


  /**
   * Generates the data flow relations for an MR operation execution.
   * <p>
   * If the MR operation execution has a logical SQOOP operation execution, the inputs and outputs
   * of the MR operation execution are connected to that SQOOP operation execution instead.
   * Without a logical entity, they are connected to the MR operation execution itself.
   *
   * @param entity       MR Sub-operation execution entity
   */
  @Override
  protected void generateMissingRelations(Entity entity, ElementManager em, RelationManager rm,
      Collection<Relation> newRelations, Source hdfsSource, SequenceGenerator sequenceGenerator) {
    final Optional<? extends Relation> optionalLogicalRelation = getLogicalPhysicalRelation(entity, rm);
    // Cast to JobExecution. This fails with ClassCastException for any entity of another class.
    OperationExecution mrOperationExecution = (JobExecution) entity;
    if (!optionalLogicalRelation.isPresent()) {
      LOGGER.debug("There are no logical entity for Operation Execution with id {}.", entity.getId());
      generateDataFlowRelations(mrOperationExecution, mrOperationExecution, newRelations,
          sequenceGenerator, rm);
      return;
    }
    Relation logicalRelation = optionalLogicalRelation.get();
    LOGGER.debug("There is a logical entity through relation with id {} for Operation Execution with id {}.",
        logicalRelation.getId(), entity.getId());

    if (logicalRelation.getEndPointSourceType(Relation.RelationshipRole.LOGICAL) == SourceType.SQOOP){
      Long endPointId = logicalRelation.getEndPointId(Relation.RelationshipRole.LOGICAL);
      Optional<Entity> findByLongId = em.findByLongId(endPointId);
      // Throws IllegalArgumentException when the referenced SQOOP entity is not stored, which
      // stops processing of this entity.
      Preconditions.checkArgument(findByLongId.isPresent(),
          "There is no SQOOP operation execution with id %s.", endPointId);
      final OperationExecution sqoopOperationExecution = (OperationExecution) findByLongId.get();
      // The inputs and outputs still come from the MR execution. Only the endpoint they connect to
      // changes.
      generateDataFlowRelations(mrOperationExecution, sqoopOperationExecution, newRelations, sequenceGenerator, rm);
    }
  }

  /**
   * Generates data flow relations only from the physical entity inputs/outputs to the target operation execution.
   *
   * @param physicalOperationExecution  physical entity w/ input/output references
   * @param tgtOperationExecution the target operation execution to connect to
   */
  protected void generateDataFlowRelations(OperationExecution physicalOperationExecution,
      OperationExecution tgtOperationExecution,
      Collection<Relation> newRelations, SequenceGenerator sequenceGenerator,
      RelationManager rm) {
    LOGGER.debug("Creating the data flow relations for entity with id {}.",
        physicalOperationExecution.getId());
    RelationsBuilderDao.applyInputDataFlows(tgtOperationExecution,
        physicalOperationExecution.getInputs(), newRelations, sequenceGenerator, rm);
    RelationsBuilderDao.applyOutputDataFlows(tgtOperationExecution,
        physicalOperationExecution.getOutputs(),
        newRelations, sequenceGenerator, rm);
  }

  /**
   * Finds a linked LOGICAL_PHYSICAL relation whose ep2 side is this execution. When several match,
   * the last returned one is used. When none match, the result is absent.
   */
  protected Optional<? extends Relation> getLogicalPhysicalRelation(Entity mrOperationExecution,
      RelationManager rm) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter LogicalPhysicalRelationFilter = q.type
        .in(Relation.RelationshipType.LOGICAL_PHYSICAL)
        .and(FilterUtils.not(q.unlinked.isTrue()))
        .and(q.ep2Ids.in(mrOperationExecution.getId())) ;
    Iterable<? extends Relation> rs = rm.query(LogicalPhysicalRelationFilter);
    return Optional.fromNullable(Iterables.getLast(rs, null));
  }

  @Override
  protected Filter getTargetOperationExecutionFilter() {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    // Selects operation executions whose source type is YARN or MAPREDUCE.
    return q.type
        .in(EntityType.OPERATION_EXECUTION)
        .and(q.sourceType.in(SourceType.YARN, SourceType.MAPREDUCE));
  }

  @Override
  protected String getTaskKey() {
    return "HDFS_MR_RELATIONS_BUILDER";
  }

  @Override
  protected Collection<String> getDependentTasks() {
    return ImmutableList.of("ORPHANED_HDFS_FLOW_RELATIONS_CLEANER");
  }
}
