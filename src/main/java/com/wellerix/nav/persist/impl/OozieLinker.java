/*
 * Completes parent-child relations between Oozie workflow instances and MapReduce job executions.
 * Relations arrive through the type query while an Oozie source is processed, or through the
 * parent-of-source query for any other source. updateRelations first loads and caches the
 * instance-of relations of every parent and child in the batch. processRelation then rewrites each
 * relation with its Oozie endpoint, stamps the job execution with its workflow instance id and
 * links the execution's logical entities to the instance. Once the job's template is known, it
 * stamps the job, saves a new workflow-to-job relation and links the job's logical entities to the
 * workflow; both caches live as long as the linker and are never cleared.
 */
package com.wellerix.nav.persist.impl;

import static com.wellerix.nav.core.model.Relation.RelationshipRole.ENDPOINT1;
import static com.wellerix.nav.core.model.Relation.RelationshipRole.LOGICAL;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Optional;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relates to the 'oozie' source.
 * Establishes the workflow-to-job and workflow-instance-to-job-execution
 * mappings and updates the relevant links, including logical entities if
 * present.
 * Requires instances-of relation and parent-child relations.
 */
class OozieLinker extends AbstractLinker {

  private static final Logger LOG = LoggerFactory.getLogger(OozieLinker.class);

  /**
   * Instance-of relations keyed by each relation's single instance id, filled for workflow
   * instances here and for job executions in the next map; entries are overwritten, not removed,
   * between batches.
   */
  private final Map<Long, InstanceOfRelation> wfInstToInstanceOfRelations;
  private final Map<Long, InstanceOfRelation> jobExecutionToInstanceOfRelations;

  public OozieLinker(LinkerContext context) {
    super(context);
    wfInstToInstanceOfRelations = Maps.newHashMap();
    jobExecutionToInstanceOfRelations = Maps.newHashMap();
  }

  /**
   * Only an Oozie source queries by type, and every other source uses the source-id query on
   * endpoint 2, so the two remaining queries return null for every source.
   */
  @Override
  protected Filter getEp1QueryForSourceType() {
    if (!SourceType.OOZIE.equals(context.getSource().getSourceType())) {
      return null;
    }
    return linkerDao.getChildrenOfSourceType(SourceType.OOZIE);
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    return null;
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    if (SourceType.OOZIE.equals(context.getSource().getSourceType())) {
      return null;
    }
    return linkerDao.getParentOfSource(context.getSource());
  }

  /**
   * The relations must all be ParentChildRelation, since the iterable is cast, and must be
   * iterable twice: the first pass fills the caches that the second pass reads. The count covers
   * only relations that processRelation completed in full.
   */
  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    int modifiedRelations = 0;
    gatherInstanceOfRelations((Iterable<ParentChildRelation>) relations);
    for (Relation relation : relations) {
      if (processRelation(relation)) {
        modifiedRelations++;
      }
    }
    return modifiedRelations;
  }

  /**
   * Fetches the relevant instance-of relations and caches them.
   */
  private void gatherInstanceOfRelations(Iterable<ParentChildRelation> relations) {
    // Parent ids and every child id are collected, duplicates included, and each list is queried
    // only when non-empty, so an empty batch makes no call.
    Collection<Long> wfInstIds = Lists.newArrayList();
    Collection<Long> jobExecIds = Lists.newArrayList();
    for (ParentChildRelation relation : relations) {
      wfInstIds.add(relation.getParent().getEntityId());
      jobExecIds.addAll(relation.getChildren().getEntityIds());
    }
    if (!wfInstIds.isEmpty()) {
      updateInstanceOfRelationsMap(wfInstToInstanceOfRelations,
          gatherInstanceOfRelationsForEntities(wfInstIds));
    }
    if (!jobExecIds.isEmpty()) {
      updateInstanceOfRelationsMap(jobExecutionToInstanceOfRelations,
          gatherInstanceOfRelationsForEntities(jobExecIds));
    }
  }


  /**
   * Each instance-of relation must have exactly one instance id or getOnlyElement throws; a later
   * relation for the same instance replaces the earlier one.
   */
  private void updateInstanceOfRelationsMap(
      Map<Long, InstanceOfRelation> instanceToRelMap,
      Collection<InstanceOfRelation> instanceRels) {
    for(InstanceOfRelation rel : instanceRels) {
      instanceToRelMap.put(
          Iterables.getOnlyElement(rel.getInstances().getEntityIds()),
          rel);
    }
  }

  private Collection<InstanceOfRelation>
      gatherInstanceOfRelationsForEntities(Collection<Long> entityIds) {
    return linkerDao.getInstanceOf(entityIds);
  }

  /**
   * Each relation must have exactly one child id. A false result can come after the relation and
   * the job execution were already updated, since those writes happen before propagation and
   * before the job lookup.
   */
  private boolean processRelation(Relation relation) {
    ParentChildRelation pc = (ParentChildRelation) relation;
    Long wfInstId = pc.getParent().getEntityId();  // this is wf_instance
    Long jobExecId = Iterables.getOnlyElement(pc.getChildren().getEntityIds()); // mr_job_execution

    Optional<Entity> jobExec = linkerDao.getEntityByLongId(jobExecId);
    if (!jobExec.isPresent()) {
      // Return if Job Execution is not yet available in the system.
      return false;
    }

    // instance-of relation for wf instance
    InstanceOfRelation ioRel = wfInstToInstanceOfRelations.get(wfInstId);
    // Without the workflow instance's instance-of relation, neither the Oozie source id nor the
    // workflow id is known.
    if (ioRel == null) {
      // cannot propagate as the instance-of relation is not discovered yet.
      return false;
    }
    // The source id of the instance-of relation's first endpoint is used as the Oozie source on
    // every relation built below.
    Long oozieSourceId = ioRel.getEndPointSourceId(ENDPOINT1);
    // Update the relation with workflow and job execution.
    updateRelation(relation, wfInstId, jobExecId, oozieSourceId);

    // Update the job execution entity with the wfInstId.
    updateJobExecutionIdentity(jobExec.get(), wfInstId);

    // propagate the relation to logical elements within the workflow instance
    // workflow instance -> mr_job_execution.
    if (!propagateRelationToLogicalElements(oozieSourceId, jobExecId, wfInstId,
        relation.getId(), false)) {
      return false;
    }

    // Establish workflow -> mr_job.
    Long workflowId = ioRel.getTemplate().getEntityId();
    // The job execution's instance-of relation gives both the job id, as its template, and the
    // job's source id and type for the new relation.
    InstanceOfRelation ioRelForJobExec =
        jobExecutionToInstanceOfRelations.get(jobExecId);
    if (ioRelForJobExec == null) {
      LOG.debug("ioRelForJobExec = null, relation id:  {}", relation.getId());
      // Skip until the instance-of relation of the job execution is known.
      return false;
    }
    Long jobId = ioRelForJobExec.getTemplate().getEntityId();  // this is mr_job

    // Update the job entity with workflow id.
    Optional<Entity> jobEntity = linkerDao.getEntityByLongId(jobId);
    if (!jobEntity.isPresent()) {
      return false;
    }
    updateJobIdentity(jobEntity.get(), workflowId);

    // Create workflow -> mr_job relation.
    Relation wfToJobRelation =
        establishWorkflowJobRelation(oozieSourceId, workflowId, ioRelForJobExec,
            jobId);

    // propagate the relation to logical elements within the workflow template
    // workflow -> mr_job.
    if (!propagateRelationToLogicalElements(oozieSourceId, jobId, workflowId,
        wfToJobRelation.getId(), true)) {
      return false;
    }

    return true; // relation was updated and propagation was successful.
  }

  /**
   * The job's workflow ids are replaced by a one-element set, so any earlier workflow id is
   * dropped.
   */
  private void updateJobIdentity(Entity jobEntity, Long workflowId) {
    Job job = (Job) jobEntity;
    job.setWfIds(Collections.singleton(workflowId));
    job.setExtractorRunId(context.getExtractorRunId());
    linkerDao.update(job);
  }

  private void updateJobExecutionIdentity(Entity jobExec, Long wfInstId) {
    JobExecution je = (JobExecution) jobExec;
    je.setWfInstId(wfInstId);
    je.setExtractorRunId(context.getExtractorRunId());
    linkerDao.update(je);
  }

  /**
   * A new relation id is drawn on each call, so processing the same relation again saves another
   * workflow-to-job relation rather than updating this one.
   */
  private Relation establishWorkflowJobRelation(Long oozieSourceId,
      Long workflowId, InstanceOfRelation ioRelForJobExec, Long jobId) {
    Relation wfToJobRelation =
        ParentChildRelation.builder()
            .id(context.getSequenceGenerator().getNextRelationId())
            .parentId(workflowId)
            .parentType(EntityType.OPERATION)
            .parentSourceId(oozieSourceId)
            .parentSourceType(SourceType.OOZIE)
            .childId(jobId)
            .childType(EntityType.OPERATION)
            .childSourceId(ioRelForJobExec.getEndPointSourceId(ENDPOINT1))
            .childSourceType(ioRelForJobExec.getEndPointSourceType(ENDPOINT1))
            .extractorRunId(context.getExtractorRunId())
            .build();
    linkerDao.save(wfToJobRelation);
    return wfToJobRelation;
  }

  /**
   * Updates the relation to include the workflow and the job_execution.
   */
  private void updateRelation(Relation relation, Long oozieWfInstId,
      Long jobExecId, Long oozieSourceId) {
    // The relation keeps its id so the update overwrites it; the parent becomes the workflow
    // instance, the child's source id and type are copied from its second endpoint, and it is
    // marked linked.
    Relation updatedRelation = ParentChildRelation.builder()
        .id(relation.getId())
        .parentId(oozieWfInstId)
        .parentType(EntityType.OPERATION_EXECUTION)
        .parentSourceId(oozieSourceId)
        .parentSourceType(SourceType.OOZIE)
        .childId(jobExecId)
        .childType(EntityType.OPERATION_EXECUTION)
        .childSourceId(relation.getEndPointSourceId(
            Relation.RelationshipRole.ENDPOINT2))
        .childSourceType(relation.getEndPointSourceType(
            Relation.RelationshipRole.ENDPOINT2))
        .isUnlinked(false)
        .extractorRunId(context.getExtractorRunId())
        .build();
    linkerDao.update(updatedRelation);
  }

  /**
   * The first id names the entity whose logical relations are looked up, a job execution or a job,
   * and the second names the Oozie entity that becomes the parent, a workflow instance or a
   * workflow. The flag picks OPERATION or OPERATION_EXECUTION as the parent type and how logical
   * entities are stamped.
   */
  private boolean propagateRelationToLogicalElements(Long oozieSourceId,
      Long jobId, Long workflowId, Long propagatorRelationIdentity,
      boolean areTemplateElements) {
    Multimap<Long, Relation> logicalSourceToRelationMap =
        gatherLogicalEntityIds(jobId);
    return establishRelationsWithLogicalEntities(
        oozieSourceId, workflowId, propagatorRelationIdentity,
        logicalSourceToRelationMap, areTemplateElements);
  }

  /**
   * Generates parent-child relations with logical entities for the given entity.
   */
  private boolean establishRelationsWithLogicalEntities(Long oozieSourceId,
      Long oozieEntityId, Long propagatorRelationIdentity,
      Multimap<Long, Relation> logicalSourceToRelationMap,
      boolean areTemplateEntities) {
    // One relation is built per logical source id, carrying every logical id from that source's
    // relations, with the child source type and entity type taken from the group's first relation.
    // If stamping any group's entities fails, the method returns false before saving, so no
    // propagated relation is saved, though entities of earlier groups stay updated. With no
    // logical relations an empty collection is saved and true is returned.
    Collection<Relation> propagatedRelations = Lists.newArrayList();
    for (Entry<Long, Collection<Relation>> entry :
        logicalSourceToRelationMap.asMap().entrySet()) {
      Collection<Long> logicalIds = Lists.newArrayList();
      Long logicalSourceId = entry.getKey();
      SourceType logicalSourceType = null;
      EntityType logicalType = null;
      Collection<Relation> relations = entry.getValue();
      // collect all the logical ids for a given entity, source id and type
      for (Relation r : relations) {
        if (logicalSourceType == null) {
          // initialize the logicalSourceType and logicalType once
          logicalSourceType = r.getEndPointSourceType(LOGICAL);
          logicalType = r.getEndPointType(LOGICAL);
        }
        logicalIds.addAll(r.getEndPointIds(LOGICAL));
      }

      Relation r = ParentChildRelation.builder()
          .parentId(oozieEntityId)
          .parentType(areTemplateEntities ? EntityType.OPERATION :
              EntityType.OPERATION_EXECUTION)
          .parentSourceId(oozieSourceId)
          .parentSourceType(SourceType.OOZIE)
          .childrenIds(logicalIds)
          .childType(logicalType)
          .childSourceId(logicalSourceId)
          .childSourceType(logicalSourceType)
          .propagatorId(propagatorRelationIdentity)
          .id(context.getSequenceGenerator().getNextRelationId())
          .extractorRunId(context.getExtractorRunId())
          .build();

      propagatedRelations.add(r);

      // update the logical entities
      if (!updateEntities(logicalIds, oozieEntityId, areTemplateEntities)) {
        return false;
      }
    }
    linkerDao.save(propagatedRelations);
    return true;
  }

  /**
   * Fails when fewer entities come back than ids were asked for; since the result is a set,
   * repeated ids count too, e.g. ids [5, 5] with one matching entity give 1 < 2 and false.
   * Otherwise every found entity is stamped as a template or an instance.
   */
  private boolean updateEntities(Collection<Long> logicalIds,
      Long oozieEntityId, boolean areTemplateEntities) {
    Set<? extends Entity> entities = context.getEm().findByLongIds(logicalIds);
    if (entities.size() < logicalIds.size()) {
      return false;
    }
    for (Entity entity : entities) {
      if (areTemplateEntities) {
        updateTemplateEntity(entity, oozieEntityId);
      } else {
        updateInstanceEntity(entity, oozieEntityId);
      }
    }
    return true;
  }

  /**
   * The entity must be an OperationExecution; its workflow instance id is set and it is written
   * back with the current run id.
   */
  private void updateInstanceEntity(Entity entity, Long wfInstId) {
    OperationExecution opExec = (OperationExecution) entity;
    opExec.setWfInstId(wfInstId);
    opExec.setExtractorRunId(context.getExtractorRunId());
    linkerDao.update(opExec);
  }

  /**
   * The operation's workflow ids are replaced by a one-element set holding only this workflow.
   */
  private void updateTemplateEntity(Entity entity, Long wfId) {
    Operation op = (Operation) entity;
    op.setWfIds(Collections.singleton(wfId));
    op.setExtractorRunId(context.getExtractorRunId());
    linkerDao.update(op);
  }

  /**
   * Get all logical endpoints and their relations for a given template or
   * instance entity id.
   */
  private Multimap<Long, Relation> gatherLogicalEntityIds(Long execId) {
    // Logical-physical relations of the given entity are grouped by the logical endpoint's source
    // id; ArrayListMultimap keeps each relation in fetch order, duplicates included.
    Collection<LogicalPhysicalRelation> lpRels =
        linkerDao.getLogical(execId);
    Multimap<Long, Relation> result = ArrayListMultimap.create();

    for (LogicalPhysicalRelation lpRel : lpRels) {
      result.put(lpRel.getEndPointSourceId(LOGICAL), lpRel);
    }
    return result;
  }

}
