package com.wellerix.nav.oozie.extractor;

import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.OozieWorkflowAction;
import com.wellerix.cdx.extractor.model.OozieWorkflowJob;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.oozie.CDXOozieExtractorContext;
import com.wellerix.nav.persist.CDXTransaction;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.utils.NavUtils;
import com.wellerix.nav.utils.SourceNotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the CDX importer for Oozie workflow jobs and saves a whole batch in one transaction per
 * run.
 */
public class CDXOozieExtractor implements Runnable {
  private static final Logger LOG =
      LoggerFactory.getLogger(CDXOozieExtractor.class);

  private static final Set<String> SUPPORTED_ACTION_TYPES =
      ImmutableSet.of("map-reduce", "pig", "hive", "sqoop", "hive2");

  private final CDXOozieExtractorContext context;
  private final OozieExtractorReporter reporter;
  private final OozieCounters counters;
  private final String counterName;
  private final CDXTransactionFactory tf;

  private CDXOozieExtractorDao extractorDao;

  public CDXOozieExtractor(CDXOozieExtractorContext context, String counterName) {
    this.context = context;
    this.counters = context.getCounters();
    this.reporter = context.getReporter();
    this.counterName = counterName;
    this.tf = new CDXTransactionFactory(context.getEmf(), context.getRmf(),
        context.getCDXImporter());
  }

  @Override
  public void run() {
    // Declared outside the try so catch and finally can reach it. It stays null if
    // createTransaction throws.
    CDXTransaction trans = null;
    reporter.markStart();
    try {
      trans = tf.createTransaction();
      trans.begin();
      // A new DAO is bound to this run's transaction. processWorkflow relies on it having been set
      // here.
      extractorDao = new CDXOozieExtractorDao(context, trans);
      extractWorkflows();
      trans.commit();
      reporter.markEnd(true);
    } catch (Exception ex) {
      LOG.error("Error extracting Oozie workflows.", ex);
      // Any failure rolls back the whole batch, including workflows saved before the failing
      // message. The exception is logged, not rethrown.
      NavUtils.rollbackQuietly(trans);
      reporter.markEnd(false);
      return;
    } finally {
      IOUtils.closeQuietly(trans);
      // Runs on both success and failure, so the counters always show the latest run.
      counters.updateCounters(counterName, reporter);
    }
  }

  /*
   * Get the max number of messages to process in one extraction cycle.
   */
  @VisibleForTesting
  public int pollSize() {
    return context.getOptions().getCDXOptions().getMaxPollSize();
  }

  /*
   * Returns the max time to block a single poll call.
   */
  @VisibleForTesting
  public int pollTimeout() {
    return context.getOptions().getCDXOptions().getMaxPollTimeout();
  }


  @VisibleForTesting
  public boolean isOozieExtractionEnabled() {
    return context.getOptions().getCDXOptions().isOozieEnabled();
  }

  /**
   * Gets or generates extractorRunId for a given source.
   * Maintains per-source extractorRunId map that is passed to context and is
   * passed through factory class when extractor is constructed.
   */
  @VisibleForTesting
  public String getExtractionRunId(Source source) {
    String extractorRunId;
    Map<Source, String> sourceToExtractorRunId =
        context.getSourceToExtractorRunId();
    // The first message from a source creates its run id; later messages reuse it for as long as
    // the same map is passed in.
    if (sourceToExtractorRunId.containsKey(source)) {
      extractorRunId = sourceToExtractorRunId.get(source);
    } else {
      extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
      sourceToExtractorRunId.put(source, extractorRunId);
    }
    return extractorRunId;
  }

  /**
   * Retrieves the source object based on the sourceId field of
   * the message.
   */
  @VisibleForTesting
  public Source getSource(OozieWorkflowJob job) {
    String sourceId = job.getSourceId();
    SourceManager sourceManager = context.getSourceManager();
    Source source = sourceManager.getTransientSourceByIdentity(sourceId);
    // An unknown source id throws out of extractWorkflows, so run() rolls back the entire batch.
    if (source == null) {
      throw new SourceNotFoundException(sourceId);
    }
    return source;
  }

  /**
   * The cdx messages are processed in batches determined by the pollSize
   * config option. Messages are skipped if Oozie extraction is disabled.
   * For each message the following tasks are performed:
   * 1. Retrieve the source associated with the message's source id.
   * 2. Retrieve or generate a unique extractor run id associated with the source
   * for the extractor batch.
   * 3. Process the workflow.
   */
  @VisibleForTesting
  void extractWorkflows() throws IOException {
    int count = 0;
    // Post-increment lets at most pollSize polls through: with pollSize 100, count goes 0 to 99
    // before the check fails. A poll size of 0 or less polls nothing.
    while (count++ < pollSize()) {
      Optional<Entity> rec = context.getCDXImporter().poll(pollTimeout());
      // An empty poll ends the batch early instead of waiting for the full poll size.
      if (!rec.isPresent()) {
        break;
      }
      // When extraction is disabled, messages are still drained and dropped, and each one counts
      // toward the poll size.
      if (!isOozieExtractionEnabled()) {
        continue;
      }
      Entity entity = rec.get();
      // Other entity types are logged and dropped, and they still use up a poll slot.
      if (!(entity instanceof OozieWorkflowJob)) {
        LOG.info(
            "Unknown entity type returned by cdx importer for oozie polling. "
                + "Skipping: "
                + entity.getClass().getName());
        continue;
      }
      OozieWorkflowJob job = (OozieWorkflowJob) entity;
      LOG.trace("Got message " + job.getJobId());
      String workflowXML = job.getWorkflowXml();
      Source source = getSource(job);
      String extractorRunId = getExtractionRunId(source);
      processWorkflow(job, workflowXML, source, extractorRunId);
    }
  }

  /**
   * Process an Oozie workflow and its corresponding instances if workflow job
   * has at least one supported action.
   */
  @VisibleForTesting
  public void processWorkflow(OozieWorkflowJob workflowJob, String workflowXML,
      Source source, String extractorRunId) {
    if (hasSupportedAction(workflowJob)) {
      LOG.debug("Extracting Oozie workflow {}", workflowJob.getJobId());
      extractorDao.extractWorkflow(workflowJob, workflowXML, source,
          extractorRunId, context.getReporter());
    } else {
      LOG.debug("skipping workflow {} because it doesn't have any action types" +
          " that Navigator is familiar with.", workflowJob.getJobId());
    }
  }

  /**
   * Returns true if the workflow job has at least one action of a supported
   * type that finished with status OK.
   */
  @VisibleForTesting
  boolean hasSupportedAction(OozieWorkflowJob workflowJob) {
    // Only actions with status OK count. A job whose supported actions all failed or are still
    // running is skipped. A job with no actions returns false.
    for (OozieWorkflowAction workflowAction : workflowJob.getActions()) {
      if (SUPPORTED_ACTION_TYPES.contains(workflowAction.getType()) &&
          workflowAction.getStatus() == OozieWorkflowAction.Status.OK) {
        return true;
      }
    }
    return false;
  }

}
