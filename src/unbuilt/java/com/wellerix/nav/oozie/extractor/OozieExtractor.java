package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.oozie.OozieExtractorContext;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.oozie.ErrorCode;
import org.apache.oozie.client.AuthOozieClient;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowAction;
import org.apache.oozie.client.WorkflowJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extract workflow templates and workflow instances from Oozie and persist
 * them.
 */
public class OozieExtractor implements Runnable {

  /**
   * Oozie action type names; a workflow is extracted only if at least one action of these types
   * ended OK.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(OozieExtractor.class);
  private static final Set<String> SUPPORTED_ACTION_TYPES = ImmutableSet.of(
      "map-reduce", "pig", "hive", "sqoop");
  @VisibleForTesting
  static final String OOZIE_CLIENT_FILTER = "";

  private final OozieExtractorContext context;
  private final String oozieClientUrl;
  private final OozieClient oozieClient;
  @VisibleForTesting
  final int pageSize;

  private OozieExtractorState state;
  private OozieExtractorDao extractorDao;
  private String leftBoundWorkflowId;
  private String firstExtractedWorkflowId;

  /**
   * Minimal constructor required for normal operation.
   */
  public OozieExtractor(OozieExtractorContext context) {
    // The client is pointed at the server's "/oozie" path, while the state store is keyed by the
    // URL the client reports.
    this(
        context,
        context.getOptions().getExtractorOoziePageSize(),
        new AuthOozieClient(context.getOozieClientUrl() + "/oozie"),
        null);
  }

  /**
   * Constructor used by tests.
   */
  @VisibleForTesting
  OozieExtractor(OozieExtractorContext context, int pageSize,
      OozieClient oozieClient, OozieExtractorDao extractorDao) {
    this.context = context;
    this.pageSize = pageSize;
    this.oozieClient = oozieClient;
    this.oozieClientUrl = oozieClient.getOozieUrl();
    this.extractorDao = extractorDao;

    // Pages overlap by one entry, so each page advances by pageSize - 1. With a page size of 1 the
    // offset would never move and paging would not end.
    Preconditions.checkArgument(pageSize > 1,
        "Page size must be greater than one.");
  }

  @Override
  public void run() {
    final ElementManager em = context.getEmf().createElementManager();
    final RelationManager rm = context.getRmf().createRelationManager();
    try {
      // State is loaded before the transactions begin. It is saved only after both commit, so a
      // failed run leaves the stored bounds and unfinished ids as they were, and the next run
      // repeats the work.
      loadState();
      leftBoundWorkflowId = null;
      em.begin(true);
      rm.begin(true);
      // A new DAO is made each run so it writes through this run's element and relation managers.
      extractorDao = new OozieExtractorDao(context, oozieClient, em, rm);
      reExtractUnfinishedWorkflows();
      extractWorkflows();
      em.commit();
      rm.commit();
      saveState();
    } catch (Exception ex) {
      LOG.error("Error extracting Oozie workflows.", ex);
      if (em != null) em.rollback();
      if (rm != null) rm.rollback();
    } finally {
      if (em != null) em.close();
      if (rm != null) rm.close();
    }
  }

  @VisibleForTesting
  void loadState() {
   // State is kept per Oozie server URL, so each server keeps its own bounds.
   state = (OozieExtractorState) context.getStateStore().load(
                                        OozieExtractorState.class,
                                        oozieClientUrl);
    if (state == null) {
      state = new OozieExtractorState();
      state.unfinishedWorkflowIds = Sets.newHashSet();
    }
  }

  private void saveState() {
    // If nothing new was extracted, the previous stop marker is kept.
    if (firstExtractedWorkflowId != null) {
      state.rightBoundWorkflowId = firstExtractedWorkflowId;
    }
    context.getStateStore().save(state, oozieClientUrl);
  }

  @VisibleForTesting
  void extractWorkflows() throws OozieClientException {
    int pageNumber = 0;
    List<WorkflowJob> workflowJobs;

    // The first workflow processed in this run becomes the next run's stop marker.
    firstExtractedWorkflowId = null;
    boolean done = false;
    // Paging stops on an empty page, on reaching the previous run's first workflow, or on a short
    // page.
    while (!done) {
      LOG.debug("Requesting page {} of Oozie workflows", pageNumber);
      workflowJobs = getPageOfWorkflows(pageNumber++);
      LOG.debug("Found {} Oozie workflows", workflowJobs.size());
      done = extractUnextractedWorkflows(workflowJobs);
    }
    LOG.debug("Done extracting Oozie workflows");
  }

  /**
   * Filter out already processed workflows. This is accomplished by:
   * 
   * <ol>
   * <li>Not processing any workflowJobs after rightBoundWorkflowId. These
   * workflows were processed in previous jobs.</li>
   * <li>Determining what the leftBoundWorkflowId is and only processing
   * workflowJobs that come after leftBoundWorkflowId. These workflows were
   * processed in this job.</li>
   * </ol>
   */
  private boolean extractUnextractedWorkflows(List<WorkflowJob> workflowJobs)
      throws OozieClientException {
    // An empty page means paging ran past the last workflow.
    if (workflowJobs.isEmpty()) return true;

    for (int i = getStartIndex(workflowJobs); i < workflowJobs.size(); i++) {
      WorkflowJob workflowJob = workflowJobs.get(i);
      if (workflowJob.getId().equals(state.rightBoundWorkflowId)) return true;

      /* The getJobInfo() call below retrieves more fields of the workflow than
       * that of the workflow object returned by the getJobsInfo() call.
       */
      workflowJob = oozieClient.getJobInfo(workflowJob.getId());
      // This is set even if the workflow is then skipped for unsupported actions, because it still
      // counts as seen.
      if (firstExtractedWorkflowId == null) {
        firstExtractedWorkflowId = workflowJob.getId();
      }
      processWorkflow(workflowJob);
      leftBoundWorkflowId = workflowJob.getId();
    }

    // A short page is the last one. A full page may still have entries after its end.
    return workflowJobs.size() < pageSize;
  }

  private List<WorkflowJob> getPageOfWorkflows(int pageNumber)
      throws OozieClientException {
    // Pages overlap by one so the last workflow processed should reappear and getStartIndex can
    // resume after it. With pageSize 50: page 0 is 1..50 and page 1 is 50..99.
    int offset = (pageNumber * (pageSize - 1)) + 1; // offsets are one-based
    LOG.debug("Getting Oozie workflows {} through {} (inclusive)", offset,
        offset + pageSize - 1);
    return oozieClient.getJobsInfo(OOZIE_CLIENT_FILTER, offset, pageSize);
  }

  /**
   * Returns the index of the oldest workflow in workflowJobs that was left
   * unprocessed. Returns zero if all workflows should be processed, Returns the
   * size of workflowJobs if all workflows were processed.
   */
  @VisibleForTesting
  int getStartIndex(List<WorkflowJob> workflowJobs) {
    if (workflowJobs.isEmpty()) return 0;
    if (leftBoundWorkflowId == null) return 0;

    for (int index = 0; index < workflowJobs.size(); index++) {
      WorkflowJob workflowJob = workflowJobs.get(index);
      if (workflowJob.getId().equals(leftBoundWorkflowId)) return index + 1;
    }
    // The last processed workflow is not on this page, so the whole page is skipped.
    return workflowJobs.size();
  }

  private void processWorkflow(WorkflowJob workflowJob)
      throws OozieClientException {
    if (hasSupportedAction(workflowJob)) {
      LOG.debug("Extracting Oozie workflow {}", workflowJob.getId());
      extractorDao.extractWorkflow(workflowJob);
    } else {
      LOG.debug("skipping workflow {} because it doesn't have any action "
          + "types that Navigator is familiar with.", workflowJob.getId());
    }
    // Running and waiting workflows are queued even when skipped, since their actions may later
    // finish OK.
    if (!isWorkflowFinished(workflowJob)) {
      LOG.debug("adding unfinished workflow {} to be re-extracted later",
          workflowJob.getId());
      state.unfinishedWorkflowIds.add(workflowJob.getId());
    }
  }

  /**
   * Determine if any action in the workflow is one Navigator is familiar with.
   */
  @VisibleForTesting
  boolean hasSupportedAction(WorkflowJob workflowJob) {
    for (WorkflowAction workflowAction : workflowJob.getActions()) {
      if (SUPPORTED_ACTION_TYPES.contains(workflowAction.getType())
          && workflowAction.getStatus() == WorkflowAction.Status.OK) {
        return true;
      }
    }
    return false;
  }

  private boolean isWorkflowFinished(WorkflowJob workflowJob) {
    // Only RUNNING, PREP and SUSPENDED count as unfinished; every other status is final.
    return !(WorkflowJob.Status.RUNNING.equals(workflowJob.getStatus()) || WorkflowJob.Status.PREP
        .equals(workflowJob.getStatus())
        || WorkflowJob.Status.SUSPENDED.equals(workflowJob.getStatus()));
  }

  /**
   * Retrieve information for any unfinished workflows from the last run and
   * re-extract them.
   */
  @VisibleForTesting
  void reExtractUnfinishedWorkflows() throws OozieClientException {
    LOG.debug("Extracting previously unfinished Oozie workflows");
    // A copy is iterated because entries are removed from the set during the loop.
    for (String jobId : ImmutableList.copyOf(state.unfinishedWorkflowIds)) {
      // The id is removed first. processWorkflow adds it back if it is still unfinished, and an id
      // whose job is gone is dropped for good.
      state.unfinishedWorkflowIds.remove(jobId);
      try {
        WorkflowJob workflowJob = oozieClient.getJobInfo(jobId);
        processWorkflow(workflowJob);
      } catch (OozieClientException oce) {
        // E0604 is treated as the job no longer existing. Any other client error aborts the run
        // and rolls it back.
        if (ErrorCode.E0604.name().equals(oce.getErrorCode())) {
          LOG.debug("Skipping unfinished workflow {} because it no longer "
                  + "exists.", jobId);
          continue;
        }

        throw oce;
      }
    }
    LOG.debug("Done extracting previously unfinished Oozie workflows");
  }

   @VisibleForTesting
  // Method used by unit tests to avoid getting the leftBoundWorkflowId from the state store.
  void setLeftBoundWorkflowId(String leftBoundWorkflowId) {
    this.leftBoundWorkflowId = leftBoundWorkflowId;
  }
}
