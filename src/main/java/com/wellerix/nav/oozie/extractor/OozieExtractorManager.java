/*
 * Turns each Oozie service in a cluster (CDH 5.0.0 or later) into a single extraction task.
 * isCompatible filters clusters and services. getTasksInternal builds the server URL with getUrl,
 * resolves the Source for it, records a new run id in the caller's runIds map, and wraps
 * everything in a CmOozieExtractorShim. Every extractor built by one manager shares its id
 * generator and one OozieCounters instance, which is published once over JMX when the manager is
 * built.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCmExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.CmOozieExtractorContext;
import com.wellerix.nav.oozie.model.OozieConstants;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates extractor tasks for Oozie services.
 */
@Component
public class OozieExtractorManager extends AbstractCmExtractorFactory {

  /**
   * Service type string compared with ApiService.getType() in isCompatible.
   */
  @VisibleForTesting
  final static String OOZIE_SERVICE_TYPE = "OOZIE";

  /**
   * Role type used to look up the Oozie server roles from which the URL is built.
   */
  @VisibleForTesting
  final static String OOZIE_SERVER_ROLE_TYPE = "OOZIE_SERVER";

  /**
   * The role config that supplies the port is picked by the SSL setting: this one when SSL is off,
   * the https one below when it is on.
   */
  @VisibleForTesting
  static final String OOZIE_HTTP_PORT_CONFIG_NAME = "oozie_http_port";
  @VisibleForTesting
  static final String OOZIE_HTTPS_PORT_CONFIG_NAME = "oozie_https_port";

  private final OozieIdGenerator oozieIdGenerator;

  /**
   * Created here rather than injected, so all extractors from this manager add to the same
   * counters that JMX exposes.
   */
  private final OozieCounters counters;

  private static final Logger LOG =
      LoggerFactory.getLogger(OozieExtractorManager.class);

  @Autowired
  public OozieExtractorManager(SourceManager sourceManager,
      Linker linker,
      ExtractorStateStore extractorStateStore,
      NavOptions navOptions,
      OozieIdGenerator oozieIdGenerator,
      SequenceGenerator sequenceGenerator,
      EventService eventService,
      ExtractorManager extractorManager) {

    // The superclass holds the shared collaborators; createExtractor reads them back through its
    // getters.
    super(navOptions, linker, extractorStateStore, sourceManager,
        sequenceGenerator, eventService, extractorManager);

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    counters = new OozieCounters();

    try {
      // Failure to register does not stop construction; the counters are still handed to
      // extractors. For example, a second instance hitting the same ObjectName throws
      // InstanceAlreadyExistsException, which is only logged.
      mbs.registerMBean(counters,
          new ObjectName("com.wellerix.extractor:type=OozieExtractorMXBean"));
    } catch (Exception ex) {
      LOG.error("Unable to register jmx beans...");
    }

    this.oozieIdGenerator = oozieIdGenerator;
  }

  @Override
  public boolean isCompatible(CmApiClient apiClient, ApiCluster cluster,
      ApiService service) {
    // The cluster version is checked before the service type, so clusters older than CDH 5.0.0 are
    // rejected for every service.
    Release cdhRelease = Release.parse("CDH", cluster.getFullVersion());
    if (cdhRelease.lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }

    return OOZIE_SERVICE_TYPE.equals(service.getType());
  }

  @Override
  public List<Runnable> getTasksInternal(CmApiClient apiClient, ApiCluster cluster,
      ApiService service, HadoopConfiguration oozieConf,
      ElementManagerFactory emFactory, RelationManagerFactory rmFactory,
      Map<Source, String> runIds) {
    // Get the URL of the service from one of its roles.
    String url = getUrl(apiClient, service);

    // The source must be resolved before the run id, because the run id is generated from it.
    Source source = getSourceManager().fetchAndUpdatePermanentSource(service, url, cluster);

    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
    // runIds is an output map owned by the caller; the entry ties this source to the run id the
    // returned task will use.
    runIds.put(source, extractorRunId);
    return Lists.<Runnable>newArrayList(
        createExtractor(emFactory, rmFactory, url, source, extractorRunId));
  }

  @VisibleForTesting
  String getUrl(CmApiClient apiClient, ApiService ozService) {

    // only need one Oozie server. Just consider first.
    ApiRole serverRole = apiClient.
        getRolesByType(ozService, OOZIE_SERVER_ROLE_TYPE).iterator().next();

    String hostId = serverRole.getHostRef().getHostId();
    ApiHost host = apiClient.getHostById(hostId);
    // Fails fast with NullPointerException when the role's host id does not resolve to a host.
    Preconditions.checkNotNull(host);
    String hostName = host.getHostname();

    // parseBoolean gives false for null or any value other than "true" in any case, so a missing
    // setting yields plain http.
    boolean isSslEnabled = Boolean.parseBoolean(apiClient
        .getServiceConfig(ozService, OozieConstants.OOZIE_USE_SSL));

    String protocol;
    String ozPortConfigName;
    if (isSslEnabled) {
      protocol = "https";
      ozPortConfigName = OOZIE_HTTPS_PORT_CONFIG_NAME;
    } else {
      protocol = "http";
      ozPortConfigName = OOZIE_HTTP_PORT_CONFIG_NAME;
    }

    String port = apiClient.getRoleConfig(serverRole, ozPortConfigName);

    return String.format("%s://%s:%s", protocol, hostName, port);
  }

  private CmOozieExtractorShim createExtractor(
      ElementManagerFactory emFactory, RelationManagerFactory rmFactory,
      String url, Source source, String extractorRunId) {
    LOG.debug("Creating extractor for {} service.", OOZIE_SERVICE_TYPE);
    // The shim also gets the source's original name. The context carries the run id, so the task
    // writes under the id recorded in runIds.
    return new CmOozieExtractorShim(new CmOozieExtractorContext(emFactory, rmFactory,
        oozieIdGenerator, getSequenceGenerator(), source, getStateStore(),
        getOptions(), url, extractorRunId, counters), source.getOriginalName());
  }
}
