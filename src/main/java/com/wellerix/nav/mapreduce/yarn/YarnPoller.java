package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.mapreduce.AbstractMRPoller;
import com.wellerix.nav.mapreduce.MRUtils;
import com.wellerix.nav.mapreduce.RelationsFactory;
import com.wellerix.nav.mapreduce.model.Job;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.ws.rs.NotFoundException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.MapConfiguration;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.jaxrs.client.ClientConfiguration;
import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls for MRJob data from Yarn.
 */
public class YarnPoller extends AbstractMRPoller<YarnPollerState> implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(YarnPoller.class);

  /**
   * Maximum page size. If the poller finds this many jobs ending at the same timestamp,
   * it will not increase page size any further, and will just skip the jobs it's finding.
   */
  @VisibleForTesting
  static final int MAX_PAGE_SIZE = 4096;
  static final String MAP_REDUCE_APP_TYPE = "MAPREDUCE";
  static final String SUCCEEDED_STATE = "SUCCEEDED";

  private final Collection<YarnApplicationExtractor> yarnAppExtractors;
  private final int pageSize;
  private final YarnExtractorContext context;

  public YarnPoller(YarnExtractorContext context,
      Collection<YarnApplicationExtractor> yarnAppExtractors) {
    super(context, YarnPollerState.class);

    this.yarnAppExtractors = yarnAppExtractors;
    this.pageSize = context.getOptions().getExtractorYarnPageSize();
    this.context = context;
  }

  /**
   * A null state is replaced by a fresh one with watermarks of 0. Both passes update the same
   * object, MapReduce jobs first, and it is returned as the next state.
   */
  @Override
  public YarnPollerState runImpl(YarnPollerState state) {
    YarnPollerState currentState = state == null ? new YarnPollerState() : state;
    extractMRJobs(currentState);
    extractYarnApplications(currentState);
    return currentState;
  }

  /**
   * Pages through succeeded jobs from the Job History Server by finish time. lastFinishedJobIds
   * holds every id returned in the previous run, and is used to skip jobs already collected
   * because each query starts at or before the stored watermark.
   */
  private void extractMRJobs(YarnPollerState currentState) {
    YarnHistoryClient yarnHistoryClient = null;

    if (currentState.lastFinishedJobIds == null) {
      currentState.lastFinishedJobIds = Sets.newHashSet();
    }

    try {
      yarnHistoryClient = createYarnHistoryServerClient();
      int currentPageSize = pageSize;
      // If the previous run saw at least a page of ids, start at the next power of two at or above
      // that count, capped at MAX_PAGE_SIZE, so the first page can hold all of them. For example,
      // 100 ids gives highestOneBit(99) = 64, shifted to 128; 64 ids stays 64.
      if (currentState.lastFinishedJobIds.size() >= currentPageSize) {
        int oldSize = currentState.lastFinishedJobIds.size();
        currentPageSize =
            Math.min((oldSize > 1 ? Integer.highestOneBit(oldSize - 1) << 1 : 1),
                MAX_PAGE_SIZE);
      }
      long lookbackTimeForMRJobs = context.getMrJobsLookBackMs();
      // Re-query the lookback window before the watermark. A watermark smaller than the window is
      // used as-is, so the start never goes negative. For example, watermark 10000 with lookback
      // 3000 queries from 7000.
      long currentLastTime =
          currentState.lastFinishedTimeForJobs < lookbackTimeForMRJobs
              ? currentState.lastFinishedTimeForJobs :
              currentState.lastFinishedTimeForJobs - lookbackTimeForMRJobs;

      LOG.debug(
          "The look back time for MR jobs is {}. Job History Server will be "
              + "polled from lastFinishedTime of {}.",
          lookbackTimeForMRJobs, currentState.lastFinishedTimeForJobs);

      // Ids of every job returned in this run, new or repeated; they become the next run's skip
      // set.
      Set<String> newLastIds = Sets.newHashSet();
      while (true) {
        // Reached once a MAX_PAGE_SIZE page brings no later finish time. Moving the watermark so
        // that the next query starts one past it gives up on the remaining jobs at that timestamp.
        if (currentPageSize > MAX_PAGE_SIZE) {
          LOG.warn(
              "Reached maximum page size without finding new MR jobs! "
                  + "Ignoring jobs finished at timestamp {}.",
              currentLastTime);

          // Reset the state to take the next set of jobs.
          currentState.lastFinishedTimeForJobs = currentLastTime + lookbackTimeForMRJobs + 1;
          break;
        }

        long currentIterationStartTime = currentLastTime;
        YarnJobList jobsList = yarnHistoryClient.getJobs(SUCCEEDED_STATE,
            currentPageSize, currentLastTime);
        if (jobsList != null && jobsList.jobList != null && !jobsList.jobList.isEmpty()) {
          for (YarnJob mrJob : jobsList.jobList) {
            // Skip ids seen in the previous run or earlier in this one. Repeats are still recorded
            // so the next run keeps skipping them.
            if (!currentState.lastFinishedJobIds.contains(mrJob.getId()) &&
                !newLastIds.contains(mrJob.getId())) {
              collectMRJob(yarnHistoryClient, mrJob);
              // Moves the start of the next query to the latest finish time collected.
              currentLastTime = Math.max(mrJob.getFinishTime(), currentLastTime);
              newLastIds.add(mrJob.getId());
            } else {
              // this is a repeat from last time or in this batch
              newLastIds.add(mrJob.getId());
              LOG.debug("Skipping the job {} as it is already processed.", mrJob.getId());
              continue;
            }
          }
        }

        // A full page that did not move the start time would come back unchanged, so the only way
        // forward is a larger page (100, then 200). A full page that did move the start loops
        // again from the new time.
        if (jobsList != null && jobsList.jobList != null &&
            currentIterationStartTime == currentLastTime
            && jobsList.jobList.size() == currentPageSize) {
          // Only find duplicates so far. Maybe there are more jobs that end at this
          // timestamp, so we have to increase pagesize.
          currentPageSize *= 2;
          LOG.debug("Doubling Yarn page size (now: {}).", currentPageSize);
        } else if (jobsList == null || jobsList.jobList == null
            || jobsList.jobList.size() < currentPageSize) {
          // Either there are no jobs found, or the last page hasn't reached the page size
          // so there is no jobs left for next round.
          LOG.debug("Extracted {} jobs and there are no more jobs for current extraction.",
              newLastIds.size());
          break;
        }
      }

      // max keeps the watermark from moving backwards, since currentLastTime can start below it by
      // the lookback.
      currentState.lastFinishedTimeForJobs = Math
          .max(currentState.lastFinishedTimeForJobs, currentLastTime);
      // An empty run keeps the previous ids so they are still skipped next time.
      if (!newLastIds.isEmpty()) {
        currentState.lastFinishedJobIds = newLastIds;
      }
    } finally {
      if (yarnHistoryClient != null) {
        closeClient(yarnHistoryClient);
      }
    }
  }

  /**
   * Same paging scheme against the ResourceManager, with no lookback. Here lastFinishedIds holds
   * only the ids at the latest finish time.
   */
  private void extractYarnApplications(YarnPollerState currentState) {
    YarnResourceManagerClient yarnResourceManagerClient = null;

    try {
      yarnResourceManagerClient = createYarnResourceManagerClient();

      int currentPageSize = pageSize;
      if (currentState.lastFinishedIds != null
          && currentState.lastFinishedIds.size() >= currentPageSize) {
        int oldSize = currentState.lastFinishedIds.size();
        // Not capped here. A count that rounds above MAX_PAGE_SIZE trips the size check at the top
        // of the loop straight away.
        currentPageSize =  (oldSize > 1 ? Integer.highestOneBit(oldSize - 1) << 1 : 1);
      }

      while (true) {
        if (currentPageSize > MAX_PAGE_SIZE) {
          LOG.warn("Reached maximum page size without finding new jobs! Ignoring jobs finished at timestamp {}.",
              currentState.lastFinishedTime);
          currentState.lastFinishedTime++;
          break;
        }

        // Snapshot used below to tell whether this page moved the watermark.
        long currentLastTime = currentState.lastFinishedTime;
        YarnAppList yarnAppList = yarnResourceManagerClient.getApps(SUCCEEDED_STATE, currentPageSize, currentState.lastFinishedTime);
        if (yarnAppList != null && yarnAppList.appList != null && !yarnAppList.appList.isEmpty()) {
          long newLastFinishTime = currentState.lastFinishedTime;
          // When lastFinishedIds already exists this is the same set, so clear() below also
          // empties the state's set.
          Set<String> newLastIds = currentState.lastFinishedIds;
          if (newLastIds == null) {
            newLastIds = Sets.newHashSet();
          }

          // Stays 0 if every app is filtered out; the max with the watermark below covers that
          // case.
          long maxFinishTime = 0;
          for (App yarnApplication : yarnAppList.appList) {
            // Finished before the watermark, so already behind the poller.
            if (yarnApplication.getFinishedTime() < currentState.lastFinishedTime) {
              continue;
            }

            // At the watermark itself, skip ids already handled.
            if (yarnApplication.getFinishedTime() == currentState.lastFinishedTime &&
                currentState.lastFinishedIds != null &&
                currentState.lastFinishedIds.contains(yarnApplication.getId())) {
              continue;
            }

            // MapReduce applications are extracted through the Job History Server.
            if (!MAP_REDUCE_APP_TYPE.equalsIgnoreCase(yarnApplication.getApplicationType())) {
              collectYarnApplication(yarnApplication);
            }
            // MapReduce apps still move the watermark so they are not fetched again here.
            maxFinishTime = Math.max(maxFinishTime, yarnApplication.getFinishedTime());
            // Keep only the ids at the newest finish time seen. A later time replaces the set; an
            // equal time adds to it.
            if (yarnApplication.getFinishedTime() > newLastFinishTime) {
              newLastFinishTime = yarnApplication.getFinishedTime();
              newLastIds.clear();
              newLastIds.add(yarnApplication.getId());
            } else if (yarnApplication.getFinishedTime() == newLastFinishTime) {
              newLastIds.add(yarnApplication.getId());
            }
          }

          currentState.lastFinishedTime = Math.max(maxFinishTime, currentState.lastFinishedTime);

          // In case when all the jobs in this batch were duplicates this is not a problem as
          // these are also the jobs we have seen last time. However we still need to know that
          // there are more jobs.
          if (currentState.lastFinishedIds == null) {
            currentState.lastFinishedIds = newLastIds;
          } else {
            currentState.lastFinishedIds.addAll(newLastIds);
          }
        }

        // No watermark movement on a full page means the same page would come back, so double it.
        if (yarnAppList != null && yarnAppList.appList != null &&
            currentState.lastFinishedTime == currentLastTime && yarnAppList.appList.size() == currentPageSize) {
          // Only find duplicates so far. Maybe there are more jobs that end at this
          // timestamp, so we have to increase pagesize.
          currentPageSize *= 2;
          LOG.debug("Doubling Yarn page size (now: {}).", currentPageSize);
        } else if (yarnAppList == null || yarnAppList.appList == null
            || yarnAppList.appList.size() < currentPageSize) {
          // Either there are no jobs found, or the last page hasn't reached the page size
          // so there is no jobs left for next round.
          break;
        }
      }

    } finally {
      if (yarnResourceManagerClient != null) {
        closeClient(yarnResourceManagerClient);
      }
    }

    // At least MAX_PAGE_SIZE ids at one timestamp cannot fit a page next run, so step past that
    // timestamp and forget the ids.
    if (currentState.lastFinishedIds != null && currentState.lastFinishedIds.size() >= MAX_PAGE_SIZE) {
      LOG.warn("Too many jobs ending at timestamp {}, skipping.", currentState.lastFinishedTime);
      currentState.lastFinishedTime++;
      currentState.lastFinishedIds = null;
    }
  }

  /**
   * Returns false after logging when the job or its configuration cannot be fetched or extracted,
   * so one bad job does not stop the page.
   */
  private boolean collectMRJob(YarnHistoryClient yarnHistoryClient, YarnJob mrJob) {
    try {
      YarnJobConf yarnJobConf = yarnHistoryClient.getJobConf(mrJob.getId());
      MapConfiguration mapConf = translateConf(yarnJobConf);

      // If Job Entity does not exists create one.
      String jobName = mrJob.getName();
      EntityHolder<Job> jobInfo = getOrCreateJob(jobName, mapConf, context.getSource());
      Job job = jobInfo.getEntity();
      job.setSourceType(SourceType.YARN);

      // If Job Execution Entity does not exists, create one.
      JobExecution exec = new JobExecution();
      exec.setJobID(mrJob.getId());
      exec.setPrincipal(mrJob.getUser());
      exec.setStarted(new Instant(mrJob.getStartTime()));
      exec.setEnded(new Instant(mrJob.getFinishTime()));
      exec.setOriginalName(exec.getJobID());
      exec.setSourceType(SourceType.YARN);

      String jobExecIdentity = context.getMrIdGenerator().generateJobExecIdentity(context.getSource(), exec);
      // An already stored execution is reused and passed to extract marked as present in Solr.
      Optional<Entity> fetchedJobExec = context.getTransaction().getEm().findById(jobExecIdentity);

      if (fetchedJobExec.isPresent()) {
        // Keep the already stored execution.
        exec = (JobExecution) fetchedJobExec.get();
      }

      // Update Job Related Elements
      this.extract(jobInfo,
          EntityHolder.withInstance(exec)
              .setPresentInSolr(fetchedJobExec.isPresent())
              .build(),
          mapConf, context);

      return true;
    } catch (NotFoundException nfe) {
      LOG.warn("Yarn MapReduce Job {} was not found.", mrJob.getId());
    } catch (RuntimeException e) {
      LOG.error("Error extracting Yarn MapReduce Job {}", mrJob.getId());
      LOG.error("Exception was:", e);
    }
    return false;
  }

  /**
   * Failures are logged and swallowed. applicationID is read first so the log can name the app.
   */
  private boolean collectYarnApplication(App yarnApplication) {
    String applicationID = null;
    try {
      applicationID = yarnApplication.getId();

      extractNonMRApp(yarnApplication);

      return true;
    } catch (RuntimeException e) {
      LOG.warn("Error extracting Yarn Application {}", applicationID);
      LOG.warn("Exception was:", e);
    }
    return false;
  }

  private void extractNonMRApp(App yarnApplication) {
    SourceType sourceType = MRUtils.getSourceTypeFromAppType(yarnApplication.getApplicationType());
    // Application types with no mapped source type are not extracted, nor any app when no
    // application extractors are configured (null).
    if (sourceType == null || yarnAppExtractors == null) {
      return;
    }

    // Checking if the applications are supported by the plugin extractors.
    Collection<YarnApplicationExtractor> supportedExtractors = Lists.newArrayList();
    // SKIP_EXTRACTION only leaves out that extractor; the app is still extracted if another one
    // reports SUPPORTED.
    EXTRACTOR_LOOP: for (YarnApplicationExtractor extractor : yarnAppExtractors) {
      switch (extractor.isSupported(yarnApplication)) {
        case SUPPORTED:
          supportedExtractors.add(extractor);
          break;
        case SKIP_EXTRACTION:
          LOG.debug("Skipping job {} based on {} support level.", yarnApplication.getId(),
              extractor.getClass());
          continue EXTRACTOR_LOOP;
        default:
          break;
      }
    }

    // No extractor claims the app, so nothing is created.
    if (CollectionUtils.isEmpty(supportedExtractors)) {
      return;
    }

    // 1. create exec entity.
    JobExecution exec = new JobExecution();
    exec.setJobID(yarnApplication.getId());
    exec.setPrincipal(yarnApplication.getUser());
    exec.setStarted(new Instant(yarnApplication.getStartedTime()));
    exec.setEnded(new Instant(yarnApplication.getFinishedTime()));
    exec.setOriginalName(exec.getJobID());

    String execIdentity = context.getMrIdGenerator().generateJobExecIdentity(context.getSource(), exec);
    Optional<Entity> fetchedJobExec = context.getTransaction().getEm().findById(execIdentity);
    // Unlike MapReduce jobs, an existing execution is left untouched and no relations are rebuilt.
    if (fetchedJobExec.isPresent()) {
      // Job already present, skipping reprocessing.
      return;
    }
    // Identity, id and run ids are assigned only after the existence check, so skipped apps
    // consume no sequence id.
    exec.setIdentity(execIdentity);
    exec.setId(context.getSequenceGenerator().getNextElementId());
    exec.setSourceId(context.getSource().getId());
    exec.setExtractorRunId(context.getExtractorRunId());
    exec.setSourceType(sourceType);

    // 2. If job entity for the application name does not exist create one.
    EntityHolder<Job> jobInfo = getOrCreateJob(yarnApplication.getName(), sourceType, context.getSource());
    Job job = jobInfo.getEntity();
    job.setOriginalName(yarnApplication.getName());
    job.setSourceType(sourceType);
    job.setSourceId(context.getSource().getId());
    job.setExtractorRunId(context.getExtractorRunId());

    Collection<Relation> relations = Lists.newArrayList();
    relations.add(RelationsFactory.getJobInstanceRelationBuilder(context.getSequenceGenerator(),
        job, exec, context.getExtractorRunId())
        .build());

    for (YarnApplicationExtractor extractor : supportedExtractors) {
      relations.addAll(extractor.extract(yarnApplication, context.getReporter(), job, exec));
    }

    // 3. persist the job, the execution and their relations.
    context.getEm().persist(job, jobInfo.isPresentInSolr());
    // Always persisted as new, because an existing execution returned above.
    context.getEm().persist(exec, false);
    for (Relation relation : relations) {
      // we need to replace it because there may already be an entry in the db with
      // link between job and job instance.
      context.getRm().persist(relation, true);
    }
  }

  @VisibleForTesting
  static MapConfiguration translateConf(YarnJobConf conf) {
    MapConfiguration mapConf = new MapConfiguration(Maps.<String, String>newHashMap());
    // A null property list yields an empty configuration.
    if (conf.properties != null) {
      for (YarnConfProperty prop : conf.properties) {
        // addProperty appends, so a name listed twice keeps both values.
        mapConf.addProperty(prop.name, prop.value);
      }
    }
    return mapConf;
  }

  @VisibleForTesting
  YarnHistoryClient createYarnHistoryServerClient() {
    return createClient(YarnHistoryClient.class, context.getHistoryServerUrl());
  }

  @VisibleForTesting
  YarnResourceManagerClient createYarnResourceManagerClient() {
    return createClient(YarnResourceManagerClient.class, context.getActiveResourceManagerUrl());
  }

  /**
   * Creates a client capable of authenticating with Kerberos / SPNEGO.
   */
  @VisibleForTesting
  <T> T createClient(Class<T> klass, String url) {
    JAXRSClientFactoryBean bean = new JAXRSClientFactoryBean();
    bean.setAddress(url);
    bean.setResourceClass(klass);
    ObjectMapper objectMapper = new ObjectMapper();
    // ignore JSON properties that are not mapped
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    bean.setProvider(new JacksonJsonProvider(objectMapper));
    bean.getInInterceptors().add(new LoggingInInterceptor());
    bean.getOutInterceptors().add(new LoggingOutInterceptor());

    T client = bean.create(klass);

    // SPNEGO: Negotiate authorization on the conduit plus KerberosInterceptor on outgoing
    // requests.
    if (context.isSecure()) {
      ClientConfiguration config = WebClient.getConfig(client);
      HTTPConduit conduit = (HTTPConduit) config.getConduit();

      AuthorizationPolicy policy = new AuthorizationPolicy();
      policy.setAuthorizationType("Negotiate");
      conduit.setAuthorization(policy);
      config.getOutInterceptors().add(new KerberosInterceptor());
    }

    if (context.isSslEnabled()) {
      ClientConfiguration config = WebClient.getConfig(client);
      HTTPConduit conduit = (HTTPConduit) config.getConduit();

      // Without a trust manager provider the conduit keeps its default TLS settings.
      if (context.getTrustManagerProvider() != null) {
        TLSClientParameters tlsParams = new TLSClientParameters();
        tlsParams.setTrustManagers(context.getTrustManagerProvider().getTrustManagers());
        conduit.setTlsClientParameters(tlsParams);
      }
    }
    return client;
  }

  @VisibleForTesting
  void closeClient(Object client) {
    ClientConfiguration config = WebClient.getConfig(client);
    HTTPConduit conduit = config.getHttpConduit();

    // Only clients on the HTTP transport can be closed here.
    if (conduit == null) {
      throw new IllegalArgumentException("Client is not using the HTTP transport");
    }

    conduit.close();
  }

}
