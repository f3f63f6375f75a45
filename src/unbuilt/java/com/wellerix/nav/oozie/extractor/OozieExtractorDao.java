/*
 * Turns one Oozie workflow job into a Workflow template element and a WorkflowInstance element,
 * linked by an InstanceOfRelation. Everything is written through the element and relation managers
 * passed in at construction. The source, the id generators and the extractor run id all come from
 * the context. The template identity is generated from the source and the job's definition XML, so
 * jobs with the same definition resolve to one template. The instance identity is generated from
 * the job id.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.oozie.OozieExtractorContext;
import com.wellerix.nav.oozie.model.Workflow;
import com.wellerix.nav.oozie.model.WorkflowInstance;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.google.common.annotations.VisibleForTesting;

import java.util.NoSuchElementException;

import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowJob;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Knows how to extract workflow templates and instances from Oozie.
 */
class OozieExtractorDao {
  private static final Logger LOG = LoggerFactory
      .getLogger(OozieExtractorDao.class);

  private final OozieClient oozieClient;
  private final ElementManager em;
  private final RelationManager rm;
  private final OozieIdGenerator oozieIdGenerator;
  private final RelationIdGenerator relationIdGenerator;
  private final Source source;
  private final String extractorRunId;

  public OozieExtractorDao(OozieExtractorContext context,
      OozieClient oozieClient, ElementManager em, RelationManager rm) {

    this.oozieIdGenerator = context.getOozieIdGenerator();
    this.relationIdGenerator = context.getRelationIdGenerator();
    this.source = context.getSource();
    this.oozieClient = oozieClient;
    this.em = em;
    this.rm = rm;
    this.extractorRunId = context.getExtractorRunId();
  }

  /**
   * The template and the instance are saved before the relation is built, because the relation
   * needs both identities. If fetching the definition throws OozieClientException, nothing has
   * been persisted for this job yet.
   */
  protected void extractWorkflow(WorkflowJob workflowJob)
      throws OozieClientException {

    LOG.debug("Extracting workflow {}", workflowJob.getId());
    final Workflow workflow = saveWorkflow(workflowJob);
    final WorkflowInstance workflowInstance = saveWorkflowInstance(workflowJob);
    final InstanceOfRelation relation = RelationsFactory
        .getWorkflowInstanceRelationBuilder(relationIdGenerator, workflow,
            workflowInstance, extractorRunId).build();
    rm.persist(relation, true);
  }

  @VisibleForTesting
  WorkflowInstance saveWorkflowInstance(WorkflowJob workflowJob) {
    String workflowInstanceElementId = oozieIdGenerator
        .generateWorkflowInstIdentity(workflowJob.getId());
    WorkflowInstance workflowInstance = new WorkflowInstance();
    workflowInstance.setIdentity(workflowInstanceElementId);
    workflowInstance.setSourceId(source.getIdentity());
    workflowInstance.setJobId(workflowJob.getId());
    // The start and end times can be absent, for example on a job still in PREP. They map to null
    // rather than to an Instant.
    workflowInstance.setCreated(new Instant(workflowJob.getCreatedTime()));
    workflowInstance.setStarted(workflowJob.getStartTime() == null ? null
        : new Instant(workflowJob.getStartTime()));
    // The display name joins the app name and the started Instant's string form. For an unstarted
    // job named etl, this gives "etl null".
    workflowInstance.setOriginalName(workflowJob.getAppName() + " " +
        workflowInstance.getStarted());
    workflowInstance.setEnded(workflowJob.getEndTime() == null ? null
        : new Instant(workflowJob.getEndTime()));
    // The status is stored as the enum constant's name, for example "RUNNING" or "SUCCEEDED".
    workflowInstance.setStatus(workflowJob.getStatus().name());
    workflowInstance.setPrincipal(workflowJob.getUser());
    workflowInstance.setExtractorRunId(extractorRunId);
    em.persist(workflowInstance, true);

    return workflowInstance;
  }

  /**
   * Create a Workflow template if it doesn't already exist, otherwise return
   * the existing one.
   */
  @VisibleForTesting
  Workflow saveWorkflow(WorkflowJob workflowJob) throws OozieClientException {
    // The definition is fetched from Oozie for every job, because the template identity depends on
    // the XML text rather than on the app name.
    String workflowXml = oozieClient.getJobDefinition(workflowJob.getId());
    String workflowElementId = oozieIdGenerator
        .generateWorkflowIdentity(source, workflowXml);
    Workflow workflow;
    try {
      // findById signals a missing element by throwing NoSuchElementException. That branch creates
      // and persists a new template. Otherwise the found element is cast to Workflow and reused
      // unchanged.
      workflow = (Workflow) em.findById(workflowElementId);
    } catch (NoSuchElementException e) {
      workflow = new Workflow();
      workflow.setIdentity(workflowElementId);
      workflow.setSourceId(source.getIdentity());
      workflow.setOriginalName(workflowJob.getAppName());
      workflow.setExtractorRunId(extractorRunId);
      em.persist(workflow, true);
    }

    return workflow;
  }
}
