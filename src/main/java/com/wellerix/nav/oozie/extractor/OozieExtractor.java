package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.oozie.CmOozieExtractorContext;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.TransactionFactory;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.oozie.ErrorCode;
import org.apache.oozie.client.AuthOozieClient;
import org.apache.oozie.client.OozieClient;
import org.apache.oozie.client.OozieClientException;
import org.apache.oozie.client.WorkflowAction;
import org.apache.oozie.client.WorkflowJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extractor that extracts workflows and workflow instances from Oozie.
 *
 * The API is used to retrieve workflowJobs and their workflowActions.
 *
 * This extractor is state-based. The following states are maintained:
 *
 * rightBoundWorkflowId
 *   The workflow id of the right boundary that is extracted in the previous
 *   run. This id is used to determine when to stop extracting workflows in
 *   a subsequent run.
 *
 * unfinishedWorkflowIds
 *   The workflow ids of the workflows that are in a Running, Prep or Suspended state
 *   after being extracted in the last run. In the next run, these workflows
 *   are re-extracted and saved.
 *
 * Algorithm
 *   Get a page of workflowJob mds.
 *   Process workflowJob mds from left-to-right until we hit the right boundary (or exhaust all workflowJob mds.)
 *   Grab the workflowJob for the current workflowJob md.
 *   Grab the workflow xml for the workflowJob.
 *   Export the workflowJob.
 */
public class OozieExtractor implements Runnable {

  private static final Logger LOG =
      LoggerFactory.getLogger(OozieExtractor.class);

  private static final Set<String> SUPPORTED_ACTION_TYPES =
      ImmutableSet.of("map-reduce",
          "pig",
          "hive",
          "sqoop",
          "hive2");

  @VisibleForTesting
  static final String OOZIE_CLIENT_FILTER = "";

  private final CmOozieExtractorContext context;
  private final String oozieClientUrl;
  private final OozieClient oozieClient;
  @VisibleForTesting
  final int pageSize;

  private final TransactionFactory tf;
  private OozieExtractorState state;
  private OozieExtractorDao extractorDao;
  /**
   * Id of the last job processed. Consecutive pages overlap by one job, so the next page resumes
   * right after this id.
   */
  private String leftBoundWorkflowId;
  /**
   * Id of the first job extracted in the current run. It is saved as the right bound, so the next
   * run stops there.
   */
  private String firstExtractedWorkflowId;

  public OozieExtractor(CmOozieExtractorContext context) {
    // The DAO is left null here; run() creates it once the transaction has begun.
    this(context,
        context.getOptions().getExtractorOoziePageSize(),
        new AuthOozieClient(context.getOozieClientUrl() + "/oozie"),
        null
    );
  }

  @VisibleForTesting
  OozieExtractor(CmOozieExtractorContext context, int pageSize,
      OozieClient oozieClient, OozieExtractorDao extractorDao) {
    this.context = context;
    this.pageSize = pageSize;
    this.oozieClient = oozieClient;
    this.oozieClientUrl = oozieClient.getOozieUrl();
    this.extractorDao = extractorDao;
    tf = new TransactionFactory(context.getEmf(), context.getRmf());
    // Pages advance by pageSize - 1, so a size of 1 would request offset 1 forever and never
    // finish.
    Preconditions.checkArgument(pageSize > 1, "Page size must be greater than one.");
  }

  @Override
  public void run() {
    Transaction trans = null;
    try {
      trans = tf.createTransaction();
      // State is loaded before begin but written back only after commit. A failed run leaves the
      // stored right bound and unfinished ids unchanged, and the next run repeats the work.
      loadState();

      // Wait until the transaction starts, so that the entity manager is in
      // the transaction. That allows the DAO to pick it up from the entity
      // manager.
      trans.begin();
      extractorDao = new OozieExtractorDao(context, trans);

      // Unfinished ids are re-fetched before new jobs are scanned, so jobs found unfinished in
      // this run are not fetched twice in the same run.
      reExtractUnfinishedWorkflows();
      extractWorkflows();
      trans.commit();

      // Update the right bound id after we commit to ensure we successfully
      // persist all the pending workflows. The right bound tells us where to
      // stop extracting in the next run.
      saveState();
    } catch (Exception ex) {
      LOG.error("Error extracting Oozie workflows.", ex);
      NavUtils.rollbackQuietly(trans);
    } finally {
      IOUtils.closeQuietly(trans);
    }
  }

  @VisibleForTesting
  void loadState() {
    state = context.getStateStore().load(
        OozieExtractorState.class,
        oozieClientUrl);
    if (state == null) {
      state = new OozieExtractorState();
      state.unfinishedWorkflowIds = Sets.newHashSet();
    }
  }

  private void saveState() {
    // Don't update the right bound id if we didn't extract anything new in the
    // current run.
    if (firstExtractedWorkflowId != null) {
      state.rightBoundWorkflowId = firstExtractedWorkflowId;
    }
    context.getStateStore().save(state, oozieClientUrl);
  }

  @VisibleForTesting
  void extractWorkflows() throws OozieClientException {
    List<WorkflowJob> workflowJobs;
    int pageNumber = 0;
    boolean done = false;
    // Reset so that only a job extracted in this run can become the next right bound.
    firstExtractedWorkflowId = null;
    leftBoundWorkflowId = null;
    // Stops on an empty page, on reaching the previous right bound, or on a partial page.
    while (!done) {
      LOG.debug("Requesting page {} of Oozie workflows", pageNumber);
      workflowJobs = getPageOfWorkflows(pageNumber);
      pageNumber++;
      LOG.debug("Found {} Oozie workflows", workflowJobs.size());
      done = extractUnextractedWorkflows(workflowJobs);
    }
    LOG.debug("Done extracting Oozie workflows");
  }

  // Returns true if no more workflows could be extracted
  private boolean extractUnextractedWorkflows(
      List<WorkflowJob> workflowJobs) throws OozieClientException {
    WorkflowJob workflowJob;

    if (workflowJobs.isEmpty()) {
      return true;
    }

    // Entries before the start index were already processed from the previous, overlapping page.
    for (int i = getStartIndex(workflowJobs); i < workflowJobs.size(); i++) {
      workflowJob = workflowJobs.get(i);
      // Reaching the previous run's first extracted job means every later entry was extracted
      // before.
      if (workflowJob.getId().equals(state.rightBoundWorkflowId)) {
        return true;
      } else {
        // The listing entry is replaced by a full getJobInfo result, whose actions and status are
        // then read.
        workflowJob = oozieClient.getJobInfo(workflowJob.getId());

        if (firstExtractedWorkflowId == null) {
          firstExtractedWorkflowId = workflowJob.getId();
        }

        processWorkflow(workflowJob);
        // Set only after processing succeeds. getStartIndex uses it to skip the job repeated at
        // the start of the next page.
        leftBoundWorkflowId = workflowJob.getId();
      }
    }

    // A partial page indicates the end of the collection.
    if (workflowJobs.size() < pageSize) {
      return true;
    }

    // A full page may be followed by more jobs, so the caller requests the next page.
    return false;
  }

  private List<WorkflowJob> getPageOfWorkflows(int pageNumber)
      throws OozieClientException {
    // The offsets in the Oozie REST API are 1-indexed.
    int offset = (pageNumber * (pageSize - 1)) + 1;
    LOG.debug("Getting Oozie workflows {} through {} (inclusive)",
        offset, offset+pageSize-1);
    return oozieClient.getJobsInfo(OOZIE_CLIENT_FILTER, offset, pageSize);
  }

  /**
   * Finds the start index in the list of extracted workflowJobs.
   *
   * This method finds the end of the sublist containing previously extracted
   * workflows, and returns the offset for the next workflowJob. If the
   * entire list of workflowJobs was previously extracted, it returns a
   * past-the-end index.
   *
   * @param workflowJobs the list of workflowJobs to analyze
   * @return an index into the list of workflowJobs
   */
  @VisibleForTesting
  int getStartIndex(List<WorkflowJob> workflowJobs) {
    if (workflowJobs.isEmpty()) {
      return 0;
    }

    // If it's the first iteration, start at the first workflowJob.
    if (leftBoundWorkflowId == null) {
      return 0;
    }

    // If the last extracted workflowJobId isn't null, then skip over any
    // workflows we've already extracted.
    for (int index = 0; index < workflowJobs.size(); index++) {
      WorkflowJob workflowJob = workflowJobs.get(index);
      if (workflowJob.getId().equals(leftBoundWorkflowId)) {
        return index + 1;
      }
    }

    // If we didn't find the last extracted workflow, then skip the entire
    // page of workflowJobs.
    return workflowJobs.size();
  }

  private void processWorkflow(WorkflowJob workflowJob)
      throws OozieClientException {
    if (hasSupportedAction(workflowJob)) {
      LOG.debug("Extracting Oozie workflow {}", workflowJob.getId());
      String workflowXml = oozieClient.getJobDefinition(workflowJob.getId());
      extractorDao.extractWorkflow(workflowJob, workflowXml,
          context.getSource(),
          context.getExtractorRunId(),
          context.getReporter());
    } else {
      LOG.debug("skipping workflow {} because it doesn't have any action types"
          + " that Navigator is familiar with.", workflowJob.getId());
    }

    // Runs whether or not the job was saved, so a running job whose supported actions have not yet
    // succeeded is checked again next run. The set keeps each id only once.
    if (!isWorkflowFinished(workflowJob)) {
      LOG.debug("adding unfinished workflow {} to be re-extracted later",
          workflowJob.getId());
      state.unfinishedWorkflowIds.add(workflowJob.getId());
    }
  }

  /**
   * Returns true if the workflow has a supported action that finished running
   * successfully.
   * @param workflowJob the workflow to check
   * @return true if there are any supported (and successful) actions
   */
  @VisibleForTesting
  boolean hasSupportedAction(WorkflowJob workflowJob) {
    for (WorkflowAction workflowAction : workflowJob.getActions()) {
      // An action of a supported type counts only with status OK; any other status is ignored.
      if (SUPPORTED_ACTION_TYPES.contains(workflowAction.getType())
              && workflowAction.getStatus() == WorkflowAction.Status.OK) {
        return true;
      }
    }
    return false;
  }

  private boolean isWorkflowFinished(WorkflowJob workflowJob) {
    // Any status other than RUNNING, PREP or SUSPENDED counts as finished and is not re-extracted.
    return !WorkflowJob.Status.RUNNING.equals(workflowJob.getStatus())
        && !WorkflowJob.Status.PREP.equals(workflowJob.getStatus())
        && !WorkflowJob.Status.SUSPENDED.equals(workflowJob.getStatus());
  }

  @VisibleForTesting
  void reExtractUnfinishedWorkflows() throws OozieClientException {
    LOG.debug("Extracting previously unfinished Oozie workflows");
    // Iterates over a copy because the loop removes ids from the set and processWorkflow may add
    // them back.
    for (String jobId : ImmutableList.copyOf(state.unfinishedWorkflowIds)) {
      // Remove the job id from the state object first; processWorkflow adds
      // it back if the workflow is still unfinished.
      state.unfinishedWorkflowIds.remove(jobId);
      try {
        WorkflowJob workflowJob = oozieClient.getJobInfo(jobId);
        processWorkflow(workflowJob);
      } catch (OozieClientException oce) {
        // Only this error code, treated as a missing job, is swallowed. Any other error aborts the
        // run, which rolls back and keeps the saved state.
        if (ErrorCode.E0604.name().equals(oce.getErrorCode())) {
          LOG.debug("Skipping unfinished workflow {} because it no longer"
              + " exists.", jobId);
        } else {
          throw oce;
        }
      }
    }
    LOG.debug("Done extracting previously unfinished Oozie workflows");
  }

  @VisibleForTesting
  void setLeftBoundWorkflowId(String leftBoundWorkflowId) {
    this.leftBoundWorkflowId = leftBoundWorkflowId;
  }
}
