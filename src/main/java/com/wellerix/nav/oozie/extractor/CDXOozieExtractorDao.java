/*
 * Writes one Oozie workflow job into a transaction as three records: a Workflow identified by the
 * job's template id, a WorkflowInstance identified by the job's CDX id, and an instance-of
 * relation linking the two. extractWorkflow does these in that order because the relation needs
 * the ids assigned to both elements. CDXOozieExtractor.run builds one DAO per transaction and uses
 * it only while that transaction is open. Workflows the element manager already holds are reused
 * rather than added again, and a per-DAO map pins each template id to one element id.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.cdx.extractor.model.OozieWorkflowJob;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.OozieExtractorContext;
import com.wellerix.nav.oozie.model.Workflow;
import com.wellerix.nav.oozie.model.WorkflowInstance;
import com.wellerix.nav.persist.Transaction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves Oozie workflows, workflow instances and the relations between them.
 */
class CDXOozieExtractorDao {
  private static final Logger LOG =
      LoggerFactory.getLogger(CDXOozieExtractorDao.class);

  private final OozieIdGenerator oozieIdGenerator;
  private final OozieExtractorContext context;
  /**
   * Maps a template id to the element id first drawn for it in this DAO. A later job with the same
   * template that findById does not return gets that id again instead of a new one from the
   * sequence generator.
   */
  private final Map<String, Long> workflowIdMap = Maps.newHashMap();
  private final Transaction trans;

  public CDXOozieExtractorDao(OozieExtractorContext context,
      Transaction transaction) {
    this.oozieIdGenerator = context.getOozieIdGenerator();
    this.trans = transaction;
    this.context = context;
  }

  protected void extractWorkflow(OozieWorkflowJob workflowJob,
      String workflowXml, Source source, String extractorRunId,
      OozieExtractorReporter reporter) {
    LOG.debug("Extracting workflow {}", workflowJob.getJobId());
    Workflow workflow =
        saveWorkflow(workflowJob, workflowXml, source, extractorRunId);
    // Counted even when saveWorkflow returned an already stored workflow, so this figure counts
    // jobs with a workflow, not newly created workflows.
    reporter.incrementWorkflow();
    WorkflowInstance workflowInstance =
        saveWorkflowInstance(workflowJob, source, extractorRunId);
    reporter.incrementWorkflowInstance();
    Relation relation =
        getWorkflowInstanceRelationBuilder(context.getSequenceGenerator(),
        workflow, workflowInstance, extractorRunId).build();
    // Added last, after both elements are in the transaction, since the relation refers to their
    // ids.
    trans.add(relation, true);
  }

  @VisibleForTesting
  WorkflowInstance saveWorkflowInstance(OozieWorkflowJob workflowJob,
      Source source, String extractorRunId) {
    // The identity comes from the job's CDX id, while the numeric element id is drawn from the
    // sequence generator below.
    String workflowInstanceElementId = workflowJob.getCdxId();
    oozieIdGenerator.generateWorkflowInstIdentity(workflowJob.getJobId());
    WorkflowInstance workflowInstance = new WorkflowInstance();
    workflowInstance.setId(context.getSequenceGenerator().getNextElementId());
    workflowInstance.setIdentity(workflowInstanceElementId);
    workflowInstance.setSourceId(source.getId());
    workflowInstance.setJobId(workflowJob.getJobId());
    workflowInstance.setCreated(new Instant(workflowJob.getCreated()));
    workflowInstance.setStarted(new Instant(workflowJob.getStartTime()));
    // The name is the job name, a space, then the start Instant's ISO-8601 text, so repeated runs
    // of one workflow get distinct names.
    workflowInstance.setOriginalName(workflowJob.getName() +
        " " + workflowInstance.getStarted());
    // Joda treats a null time as the current instant, so the end is only set once the job has
    // an end time.
    if (workflowJob.getEndTime() != null) {
      workflowInstance.setEnded(new Instant(workflowJob.getEndTime()));
    }
    // The status enum is stored by name. A job with no status throws NullPointerException here,
    // and CDXOozieExtractor.run then rolls back the whole batch.
    workflowInstance.setStatus(workflowJob.getStatus().name());
    workflowInstance.setPrincipal(workflowJob.getUser());
    workflowInstance.setExtractorRunId(extractorRunId);
    trans.add(workflowInstance, false);
    return workflowInstance;
  }

  @VisibleForTesting
  Workflow saveWorkflow(OozieWorkflowJob workflowJob, String workflowXml,
      Source source, String extractorRunId) {
    String workflowElementId = workflowJob.getTemplateId();
    // The template id doubles as the element id to look up. A stored workflow is returned as it
    // is, without updating its name, source or run id.
    Optional<Entity> fetchedWorkflow = trans.getEm().findById(workflowElementId);
    if (fetchedWorkflow.isPresent()) {
        return (Workflow) fetchedWorkflow.get();
    }

    Workflow workflow = new Workflow();
    // For example, two jobs with template id T and no stored workflow: the first draws, say, 42
    // and records T→42, and the second gets 42 again.
    long id = workflowIdMap.containsKey(workflowElementId) ? workflowIdMap
            .get(workflowElementId) : context.getSequenceGenerator()
            .getNextElementId();
    workflowIdMap.put(workflowElementId, Long.valueOf(id));
    workflow.setId(id);
    workflow.setIdentity(workflowElementId);
    workflow.setSourceId(source.getId());
    workflow.setOriginalName(workflowJob.getName());
    workflow.setExtractorRunId(extractorRunId);
    trans.add(workflow, false);
    return workflow;
  }

  /**
   * Returns the builder unbuilt so callers can set more fields before build(). Each call consumes
   * one relation id. The source id is the workflow's, which for a reused workflow may differ from
   * the instance's source.
   */
  public static InstanceOfRelation.Builder<?>
    getWorkflowInstanceRelationBuilder(
        SequenceGenerator sequenceGenerator, Workflow workflow,
        WorkflowInstance wfInst, String extractorRunId) {
    return InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .templateId(workflow.getId())
        .templateType(workflow.getType())
        .instanceId(wfInst.getId())
        .instanceType(wfInst.getType())
        .sourceType(SourceType.OOZIE)
        .sourceId(workflow.getSourceId())
        .extractorRunId(extractorRunId);
  }

}
