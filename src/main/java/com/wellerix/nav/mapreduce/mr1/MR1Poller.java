/*
 * Polls the JobTracker for completed jobs and turns each new one into Job and JobExecution
 * entities for the configured extractors. runImpl opens a HueJobClient, direct for one connection
 * and HA for several, secure or plain per the context, passes it to collectJobs and closes it in
 * all cases. collectJobs treats MR1PollerState as a watermark, the latest finish time plus the IDs
 * finished at it, to skip jobs handled by earlier runs, and returns the updated state.
 */
package com.wellerix.nav.mapreduce.mr1;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClient;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobInProgress;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.mapreduce.AbstractMRPoller;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MR1Poller pulls information about finished jobs from the JobTracker and extracts
 * information from them using the configured {@link com.wellerix.nav.mapreduce.JobExtractor}s.
 */
class MR1Poller extends AbstractMRPoller<MR1PollerState> implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(MR1Poller.class);
  private final Collection<HueJobClientConnectionInfo> connInfo;
  private final MRExtractorContext context;

  public MR1Poller(MRExtractorContext context,
                   Collection<HueJobClientConnectionInfo> connInfo) {
    super(context, MR1PollerState.class);
    this.connInfo = connInfo;
    this.context = context;
  }

  @Override
  public MR1PollerState runImpl(MR1PollerState state) {
    // Starts null so the finally block closes only a client that was actually created.
    HueJobClient client = null;
    CdhHadoopObjectFactory factory = Util.getCdhContext(context.getOptions()).getHadoopFactory();
    try {
      // One JobTracker role yields a direct client; two or more yield an HA client over the whole
      // collection.
      if (connInfo.size() == 1) {
        if (context.isSecure()) {
          client = factory.getHueJobClientSecure(Iterables.getOnlyElement(connInfo));
        } else {
          client = factory.getHueJobClient(Iterables.getOnlyElement(connInfo));
        }
      } else {
        if (context.isSecure()) {
          client = factory.getHueHAJobClientSecure(connInfo);
        } else {
          client = factory.getHueHAJobClient(connInfo);
        }
      }

      state = collectJobs(client, state);
    } catch (Exception e) {
      LOG.error("Error communicating with JobTracker.", e);
      // Checked exceptions are wrapped in RuntimeException and unchecked ones rethrown as they
      // are, so the run fails while the finally block still closes the client.
      throw Throwables.propagate(e);
    } finally {
      if (client != null) {
        client.close();
      }
    }

    return state;
  }

  @VisibleForTesting
  MR1PollerState collectJobs(HueJobClient client, MR1PollerState state) throws IOException {
    if (state == null) {
      // No previous state: every completed job reported by the JobTracker is processed.
      state = new MR1PollerState();
      // With -1 every job whose finish time is 0 or more passes the >= test below.
      state.lastFinishTime = -1;
      state.lastFinishedIDs = Sets.newHashSet();
    }
    List<HueJobInProgress> allJobs = client.getCompletedJobs();
    /*
      Only jobs that finished at or after the last recorded finish time are processed,
      skipping the IDs already handled at that time. The latest finish time seen and the
      IDs of the jobs finishing at it are recorded for the next run.
     */
    long newLastFinish = state.lastFinishTime;
    Set<String> newFinishedIDs = Sets.newHashSet();

    for (HueJobInProgress tjob : allJobs) {

      String jobID = "(unknown job ID)";
      try {
        jobID = tjob.getJobId().getAsString();
        if (tjob.getFinishTime() >= state.lastFinishTime
            && !state.lastFinishedIDs.contains(jobID)) {
          // The job configuration XML is fetched per new job and parsed once, then shared by
          // getOrCreateJob and extract.
          String conf = client.getJobConfXML(tjob.getJobId());
          HadoopConfiguration mapConf = new HadoopConfiguration(conf);
          String jobName = tjob.getProfile().getJobName();
          EntityHolder<Job> jobInfo = getOrCreateJob(jobName, mapConf, context.getSource());

          // Create JobExecution object
          Job job = jobInfo.getEntity();
          job.setSourceType(SourceType.MAPREDUCE);
          JobExecution exec = new JobExecution();
          exec.setJobID(tjob.getJobId().getAsString());
          exec.setPrincipal(tjob.getProfile().getUsername());
          exec.setStarted(new Instant(tjob.getStartTime()));
          exec.setEnded(new Instant(tjob.getFinishTime()));
          exec.setOriginalName(exec.getJobID());
          exec.setSourceType(SourceType.MAPREDUCE);

          // extract runs before the watermark update, so a job whose extraction throws is not
          // added to newFinishedIDs.
          extract(jobInfo, EntityHolder.withInstance(exec).build(), mapConf, context);

          // Example: state 100 with {A}; jobs A@100, B@100, C@150 and D@90 arrive in that order. D
          // is older and A already seen, so both skip; B ties 100 and joins the set, then C raises
          // the mark to 150 and resets the set to {C}.
          if (tjob.getFinishTime() > newLastFinish) {
            newLastFinish = tjob.getFinishTime();
            newFinishedIDs.clear();
            newFinishedIDs.add(jobID);
          } else if (tjob.getFinishTime() == newLastFinish) {
            newFinishedIDs.add(jobID);
          }
        }
      } catch (Exception e) {
        // A failure in one job is logged and the loop moves on to the next job.
        LOG.warn("Error extracting MR1 job {}", jobID);
        LOG.warn("Exception was:", e);
      }
    }
    // If the mark rose, the old ID set is replaced; otherwise new ties are merged in, so a run
    // finding only B@100 leaves {A, B} at 100.
    if (newLastFinish > state.lastFinishTime) {
      state.lastFinishTime = newLastFinish;
      state.lastFinishedIDs = newFinishedIDs;
    } else {
      state.lastFinishedIDs.addAll(newFinishedIDs);
    }
    return state;
  }
}
