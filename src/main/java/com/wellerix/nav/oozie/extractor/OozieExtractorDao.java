/*
 * Saves one Oozie workflow job as a Workflow entity, a WorkflowInstance entity and an instance-of
 * relation between them, all added to the single Transaction given at construction.
 * extractWorkflow calls saveWorkflow and then saveWorkflowInstance, bumping the reporter after
 * each, and then links the two through RelationsFactory. Each entity's identity comes from the
 * OozieIdGenerator. An entity already found by that identity in the transaction's entity manager
 * keeps its numeric id; otherwise a new id is drawn from the sequence generator.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.oozie.OozieExtractorContext;
import com.wellerix.nav.oozie.model.Workflow;
import com.wellerix.nav.oozie.model.WorkflowInstance;
import com.wellerix.nav.persist.Transaction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowJob;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A dao for saving Oozie extraction results.
 *
 * This class is not thread-safe.
 */
class OozieExtractorDao {
  private static final Logger LOG =
      LoggerFactory.getLogger(OozieExtractorDao.class);

  private final OozieIdGenerator oozieIdGenerator;
  private final OozieExtractorContext context;
  /**
   * Workflow identity to the numeric id this DAO gave it, kept for the DAO's lifetime, so a
   * definition that findById does not yet return reuses its earlier id instead of drawing a second
   * one.
   */
  private final Map<String, Long> workflowIdMap;
  private final Transaction trans;

  public OozieExtractorDao(OozieExtractorContext context, Transaction transaction) {
    this.workflowIdMap = Maps.newHashMap();
    this.oozieIdGenerator = context.getOozieIdGenerator();
    this.trans = transaction;
    this.context = context;
  }

  /**
   * Saves the entities/relations associated with the provided workflow job.
   *
   * @param workflowJob the workflow job to save
   * @param workflowXml the workflow definition of the workflow job
   * @param source the source associated with the workflow job
   * @param extractorRunId the extractor run id
   * @param reporter the OozieExtractorReporter
   */
  protected void extractWorkflow(WorkflowJob workflowJob, String workflowXml, Source source, String extractorRunId,
      OozieExtractorReporter reporter) throws OozieClientException {
    LOG.debug("Extracting workflow {}", workflowJob.getId());
    // The workflow is saved first because the relation needs the ids of both the workflow and the
    // instance.
    Workflow workflow = saveWorkflow(workflowJob, workflowXml, source, extractorRunId);
    reporter.incrementWorkflow();
    WorkflowInstance workflowInstance = saveWorkflowInstance(workflowJob, source, extractorRunId);
    reporter.incrementWorkflowInstance();
    Relation relation = RelationsFactory.getWorkflowInstanceRelationBuilder(
        context.getSequenceGenerator(), workflow, workflowInstance,
        extractorRunId).build();
    trans.add(relation, true);
  }

  @VisibleForTesting
  WorkflowInstance saveWorkflowInstance(WorkflowJob workflowJob, Source source,
      String extractorRunId) {
    // The identity depends only on the job id, so re-extracting the same job, such as a formerly
    // unfinished one, finds the stored instance and keeps its id.
    String workflowInstanceElementId =
        oozieIdGenerator.generateWorkflowInstIdentity(workflowJob.getId());

    Optional<Entity> fetchedWorkflowInstance =
        trans.getEm().findById(workflowInstanceElementId);
    long instanceId;
    if (fetchedWorkflowInstance.isPresent()) {
      instanceId = fetchedWorkflowInstance.get().getId();
    } else {
      instanceId = context.getSequenceGenerator().getNextElementId();
    }

    WorkflowInstance workflowInstance = new WorkflowInstance();
    workflowInstance.setId(instanceId);
    workflowInstance.setIdentity(workflowInstanceElementId);
    workflowInstance.setSourceId(source.getId());
    workflowInstance.setJobId(workflowJob.getId());
    workflowInstance.setCreated(new Instant(workflowJob.getCreatedTime()));
    workflowInstance.setStarted(new Instant(workflowJob.getStartTime()));
    // For example, app name "etl" yields "etl " followed by the started instant's string form.
    workflowInstance.setOriginalName(workflowJob.getAppName() + " "
        + workflowInstance.getStarted());
    // Joda treats a null time as the current instant, so the end is only set once the job has
    // an end time.
    if (workflowJob.getEndTime() != null) {
      workflowInstance.setEnded(new Instant(workflowJob.getEndTime()));
    }
    workflowInstance.setStatus(workflowJob.getStatus().name());
    workflowInstance.setPrincipal(workflowJob.getUser());
    workflowInstance.setExtractorRunId(extractorRunId);
    trans.add(workflowInstance, false);
    return workflowInstance;
  }

  @VisibleForTesting
  Workflow saveWorkflow(WorkflowJob workflowJob, String workflowXml,
      Source source, String extractorRunId) throws OozieClientException {
    // The identity is built from the source and the workflow XML, so jobs that share one
    // definition map to a single Workflow.
    String workflowElementId = oozieIdGenerator.generateWorkflowIdentity(
        source, workflowXml);

    Optional<Entity> fetchedWorkflow =
        trans.getEm().findById(workflowElementId);
    // An existing workflow is returned unchanged and is not added to the transaction again, so its
    // name is not updated.
    if (fetchedWorkflow.isPresent()) {
      return (Workflow) fetchedWorkflow.get();
    }

    Workflow workflow = new Workflow();
    long id;
    if (workflowIdMap.containsKey(workflowElementId)) {
      id = workflowIdMap.get(workflowElementId);
    } else {
      id = context.getSequenceGenerator().getNextElementId();
    }

    // Stored in both branches so that a later job with the same definition in this run gets the
    // same id.
    workflowIdMap.put(workflowElementId, id);

    workflow.setId(id);
    workflow.setIdentity(workflowElementId);
    workflow.setSourceId(source.getId());
    workflow.setOriginalName(workflowJob.getAppName());
    workflow.setExtractorRunId(extractorRunId);
    trans.add(workflow, false);
    return workflow;
  }
}
