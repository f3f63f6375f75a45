/*
 * Drains YARN job records from the CDX importer and feeds each one into the MapReduce extraction
 * path of AbstractMRPoller. runImpl makes sure a state object exists and calls extractMRJobs,
 * which polls up to the configured batch size and stops early when a poll returns nothing. Each
 * YarnJob goes through collectMRJob: its configuration map is wrapped, its source is resolved, an
 * extractor run id is reused or created in the shared map, and the job plus a JobExecution built
 * from the record are passed to extract. A failure in one job is logged and does not end the
 * batch; an IOException from polling does.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.cdx.extractor.model.Entity;
import com.wellerix.cdx.extractor.model.YarnJob;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.mapreduce.AbstractMRPoller;
import com.wellerix.nav.mapreduce.CDXMRExtractorContext;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.utils.SourceNotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CDX based MR poller.
 */
public class CDXYarnPoller extends AbstractMRPoller<CDXYarnPollerState> {

  private static final Logger LOG = LoggerFactory
      .getLogger(CDXYarnPoller.class);

  private final CDXMRExtractorContext context;
  /**
   * Shared with the factory's caller and filled lazily: a source gets a run id the first time one
   * of its jobs is seen, and every later job from that source reuses it.
   */
  private Map<Source, String> sourceToExtractorRunId;

  public CDXYarnPoller(CDXMRExtractorContext context, Map<Source,String> sourceToExtractorRunId, String cdxStreamName) {
    super(context, CDXYarnPollerState.class, cdxStreamName);
    this.context = context;
    this.sourceToExtractorRunId = sourceToExtractorRunId;
  }

  @Override
  public CDXYarnPollerState runImpl(CDXYarnPollerState state) {
    // A null state gets a fresh object. The state is returned as given, since nothing in this poll
    // changes it.
    CDXYarnPollerState currentState = (state == null) ? new CDXYarnPollerState() : state;
    extractMRJobs(currentState);
    return currentState;
  }

  private int pollSize() {
    return context.getOptions().getCDXOptions().getMaxPollSize();
  }

  private int pollTimeout() {
    return context.getOptions().getCDXOptions().getMaxPollTimeout();
  }

  @VisibleForTesting
  void extractMRJobs(CDXYarnPollerState currentState) {
    int count = 0;
    // The post-increment allows at most pollSize() polls: with a size of 3, count is tested at 0,
    // 1 and 2. The size is read again on each pass.
    while (count++ < pollSize()) {
      try {
        // Each poll waits up to the configured timeout, and an absent result is taken as an empty
        // queue.
        final Optional<Entity> rec = context.getCdxImporter().poll(pollTimeout());
        if (rec.isPresent()){
          final Entity entity = rec.get();
          if (entity instanceof YarnJob){
            final YarnJob yarnJob = (YarnJob)entity;
            LOG.trace("Got message " + yarnJob.getId());
            // The boolean result is not checked, so a job that fails to extract is only logged and
            // the loop moves on to the next record.
            collectMRJob(yarnJob);
          }else{
            LOG.info("Unknown entity type returned by cdx importer for yarn polling. Skipping: " +
                entity.getClass().getName());
          }
        } else {
          // yarn queue on CDX side is empty
          break;
        }
      } catch (IOException e) {
        LOG.error("CDX yarn polling failed with %s", e);
        // not a yarn queue empty...CDX connection failure
        // for example
        Throwables.propagate(e);
      }
    }
  }
  @VisibleForTesting
  JobExecution jobExecutionFromYarnJob(YarnJob job) {

    JobExecution exec = new JobExecution();

    exec.setJobID(job.getId());
    exec.setPrincipal(job.getUser());
    // Start and finish times are read as epoch milliseconds.
    exec.setStarted(new Instant(job.getStartTime()));
    exec.setEnded((new Instant(job.getFinishTime())));
    // The job id also serves as the execution's original name.
    exec.setOriginalName(exec.getJobID());

    exec.setSourceType(SourceType.YARN);

    return exec;
  }

  /**
   * @param yarnJob the YARN job polled from CDX
   * @return true or false depending on the success of the extraction of
   * the job.
   */
  @VisibleForTesting
  boolean collectMRJob(YarnJob yarnJob) {
    try {
      MapConfiguration mapConf = translateConf(yarnJob.getJobConf());

      String sourceId = yarnJob.getSourceId();
      SourceManager smgr = context.getSourceManager();
      Source source = smgr.getTransientSourceByIdentity(sourceId);
      if (source == null){
        // This method declares no checked exceptions, so SourceNotFoundException is unchecked; it
        // lands in the catch below and the job is skipped with false.
        throw new SourceNotFoundException(sourceId);
      }

      String extractorRunId;
      if (sourceToExtractorRunId.containsKey(source)){
        extractorRunId = sourceToExtractorRunId.get(source);
      }
      else
      {
        // Only the first job seen for a source draws a new id from UtilityIdGenerator.
        extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
        sourceToExtractorRunId.put(source, extractorRunId);
      }
      String jobName = yarnJob.getName();

      EntityHolder<Job> jobInfo = getOrCreateJob(jobName, mapConf, source);
      Job job = jobInfo.getEntity();

      // This is set on every call, so an existing job entity fetched by name is marked as YARN as
      // well.
      job.setSourceType(SourceType.YARN);

      JobExecution exec = jobExecutionFromYarnJob(yarnJob);

      LOG.info("YARN CDX: Processing job id" + exec.getJobID());

      extract(jobInfo, EntityHolder.withInstance(exec).build(), mapConf, source, extractorRunId);
      return true;
    }
    catch (RuntimeException e){
      // Any runtime failure, including a missing source, is logged with the job id and reported as
      // false instead of being thrown.
      LOG.error("Error extracting Yarn MapReduce Job {}: Exception {}", yarnJob.getId(), e);
      return false;
    }
  }

  /**
   * Wraps the job configuration map in a {@link MapConfiguration}.
   */
  @VisibleForTesting
  static MapConfiguration translateConf(Map<String, String> yarnJobConf) {

    return new MapConfiguration(yarnJobConf);
  }
}
