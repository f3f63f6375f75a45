/*
 * Builds the extraction task for a MAPREDUCE service reached through CmApiClient. isCompatible
 * accepts a service by type alone; getTasksInternal then collects Thrift connection info for each
 * JOBTRACKER role, requires at least one, resolves the permanent Source from the
 * mapred.job.tracker setting and records a fresh extractor run ID for it in the caller's map. The
 * single returned task is an MR1Poller whose MRExtractorContext combines that Source and run ID
 * with the stores, filters, extractors and generators held by the superclass.
 */
package com.wellerix.nav.mapreduce.mr1;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.AbstractMRExtractorFactory;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Factory class for creating extractors for MapReduce1 services. Each compatible
 * service gets an instance of {@link MR1Poller} connected to its JobTrackers.
 */
@Component
class MR1ExtractorFactory extends AbstractMRExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(MR1ExtractorFactory.class);

  private static final String SERVICE_TYPE = "MAPREDUCE";
  private static final String JOBTRACKER_ROLE_TYPE = "JOBTRACKER";
  /**
   * Per-role setting holding the JobTracker's Hue Thrift plugin port, parsed as a base-10 int.
   */
  private static final String JOBTRACKER_HUE_PORT_CONFIG_NAME =
      "mapred_jobtracker_hue_thrift_plugin_port";
  private static final String JOBTRACKER_PROCESS_USERNAME = "process_username";
  private static final String JOBTRACKER_KERBEROS_PRINCIPAL = "kerberos_princ_name";
  private static final String JOBTRACKER_URL_PROP = "mapred.job.tracker";
  /**
   * 30 seconds converted to 30000 milliseconds and narrowed to int for HueJobClientConnectionInfo.
   */
  private static final int CONNECTION_TIMEOUT =
      (int) Duration.standardSeconds(30).getMillis();

  /**
   * Hands every dependency to AbstractMRExtractorFactory; filters, mrExtractors and mrIdGenerator
   * used in createExtractor are inherited from it.
   */
  @Autowired
  public MR1ExtractorFactory(SourceManager sourceManager, EntityFilters filters,
      ExtractorStateStore stateStore, List<JobExtractor> mrExtractors,
      Linker linker, NavOptions options, MRIdGenerator mrIdGenerator,
      SequenceGenerator sequenceGenerator, EventService eventService, ExtractorManager extractorManager) {
    super(sourceManager, filters, stateStore, mrExtractors, linker, options, mrIdGenerator,
        sequenceGenerator, eventService, extractorManager);
  }

  /**
   * Only the service type string is compared; client and cluster are not consulted.
   */
  public boolean isCompatible(CmApiClient client, ApiCluster cluster, ApiService service) {
    return SERVICE_TYPE.equals(service.getType());
  }

  public List<Runnable> getTasksInternal(CmApiClient client, ApiCluster cluster, ApiService service,
                                 HadoopConfiguration config,
                                 ElementManagerFactory emf,
                                 RelationManagerFactory rmf,
                                 Map<Source, String> sourceToExtractorRunId) {
    Collection<HueJobClientConnectionInfo> connInfo =
        getClientConnectionInfo(client, service, config);
    // With no JOBTRACKER roles this throws IllegalStateException before any Source is fetched or
    // run ID recorded, so the caller's map is left unchanged.
    Preconditions.checkState(!connInfo.isEmpty(),
        "Cannot find job tracker info for %s.", service.getName());
    String url = config.getString(JOBTRACKER_URL_PROP);
    Source source = getSourceManager().fetchAndUpdatePermanentSource(service, url, cluster);
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
    // Filled as a side effect for the caller; a second call for an equal Source replaces the
    // earlier run ID.
    sourceToExtractorRunId.put(source, extractorRunId);
    // Exactly one task is returned, and it covers all JobTracker roles of the service.
    return Lists.<Runnable>newArrayList(
        createExtractor(config, emf, rmf, connInfo, source, extractorRunId, cluster, service,
            client));
  }

  private Collection<HueJobClientConnectionInfo> getClientConnectionInfo(CmApiClient client,
                                                                         ApiService service,
                                                                         HadoopConfiguration config) {
    // Resolved once and shared by every connection, since it depends only on the service and
    // configuration.
    String jobTrackerUser = getJobTrackerUser(client, service, config);
    Collection<ApiRole> roles = client.getRolesByType(service, JOBTRACKER_ROLE_TYPE);
    Collection<HueJobClientConnectionInfo> connInfo = Lists.newArrayList();
    for (ApiRole role : roles) {
      // If getHostById returns null, checkNotNull throws NullPointerException and the whole call
      // aborts.
      ApiHost host = client.getHostById(role.getHostRef().getHostId());
      Preconditions.checkNotNull(host);
      String jobTrackerHostname = host.getHostname();
      String jtPortConfig = client.getRoleConfig(role, JOBTRACKER_HUE_PORT_CONFIG_NAME);
      // A missing or non-numeric port makes parseInt throw NumberFormatException, so one
      // misconfigured role fails the whole service.
      int jobTrackerPort = Integer.parseInt(jtPortConfig, 10);
      connInfo.add(new HueJobClientConnectionInfo(
          jobTrackerHostname, jobTrackerPort, CONNECTION_TIMEOUT, jobTrackerUser));
    }
    return connInfo;
  }

  private String getJobTrackerUser(CmApiClient client,
                                   ApiService service,
                                   HadoopConfiguration config) {
    // On a secure cluster the Kerberos principal is preferred; the process username is used when
    // the cluster is not secure or the principal is null or empty. For example, secure with
    // principal "mapred/host" uses that, while secure with "" uses the process username.
    String user = config.isSecure() ? client.getServiceConfig(service, JOBTRACKER_KERBEROS_PRINCIPAL) : null;
    return StringUtils.isNotEmpty(user) ? user :
      client.getServiceConfig(service, JOBTRACKER_PROCESS_USERNAME);
  }

  private MR1Poller createExtractor(HadoopConfiguration config,
                                    ElementManagerFactory emf,
                                    RelationManagerFactory rmf,
                                    Collection<HueJobClientConnectionInfo> connInfo,
                                    Source source,
                                    String extractorRunId,
                                    ApiCluster cluster,
                                    ApiService service,
                                    CmApiClient client) {
    LOG.debug("Creating extractor for {} service.", SERVICE_TYPE);
    // The secure flag copied from the configuration later decides whether MR1Poller opens secure
    // or plain clients.
    return new MR1Poller(new MRExtractorContext(service.getName(),
      config.isSecure(),
      emf, rmf, source, filters, getStateStore(), mrExtractors,
      getCounters(), mrIdGenerator, getSequenceGenerator(),
      getOptions(), false, null, extractorRunId, getSourceManager(), cluster, service, client), connInfo);
  }
}
