/*
 * Decides which YARN services can be extracted and builds one YarnPoller task for each such
 * service. isCompatible accepts only services of type YARN that have a job history server role.
 * getTasksInternal then resolves the history server, registers the source and a new extractor run
 * id in the caller's map, and picks the resource manager and a node manager to form their URLs. It
 * packs all of this into a YarnExtractorContext. Application extractors from the optional
 * factories are built last from that context, and are null when none are configured or setup
 * fails.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.AbstractMRExtractorFactory;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates a {@link YarnPoller} task for YARN services that have a job
 * history server.
 */
@Component
class YarnExtractorFactory extends AbstractMRExtractorFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(YarnExtractorFactory.class);
  private final TrustManagerProvider tMgrProvider;
  private final List<YarnAppExtractorFactory> yarnAppExtractorFactories;

  @Autowired
  public YarnExtractorFactory(SourceManager sourceManager, EntityFilters filters,
      ExtractorStateStore stateStore, List<JobExtractor> mrExtractors,
      Optional<List<YarnAppExtractorFactory>> yarnAppExtractorFactories, Linker linker,
      NavOptions options, MRIdGenerator mrIdGenerator, SequenceGenerator sequenceGenerator,
      TrustManagerProvider tMgrProvider, EventService eventService, ExtractorManager extractorManager) {
    super(sourceManager, filters, stateStore, mrExtractors, linker, options,
        mrIdGenerator, sequenceGenerator, eventService, extractorManager);
    this.tMgrProvider = tMgrProvider;
    // An absent Optional becomes null, which getAppExtractors takes to mean there are no
    // application extractors.
    this.yarnAppExtractorFactories = yarnAppExtractorFactories.orElse(null);
  }

  @Override
  public boolean isCompatible(CmApiClient client,
      ApiCluster cluster, ApiService service) {
    // The service type must match the YARN enum name exactly.
    if (!SourceType.YARN.name().equals(service.getType())) {
      return false;
    }
    // Without a history server there is nothing to poll, so the service is rejected.
    if (client.getRolesByType(service, "JOBHISTORY").isEmpty()) {
      LOG.info("YARN service {} does not have a job history server.", service.getName());
      return false;
    }
    return true;
  }

  @Override
  public List<Runnable> getTasksInternal(
      CmApiClient client,
      ApiCluster cluster,
      ApiService service,
      HadoopConfiguration config,
      ElementManagerFactory emgr,
      RelationManagerFactory rmgr,
      Map<Source, String> sourceToExtractorRunId) {
    // getOnlyElement fails with IllegalArgumentException if the service has more than one history
    // server; isCompatible has already ruled out having none.
    ApiRole historyServer = Iterables.getOnlyElement(client
        .getRolesByType(service, "JOBHISTORY"));

    boolean isSslEnabled = YarnExtractorUtils.isSslEnabled(cluster, service, client);
    String yarnHistoryServerUrl = YarnExtractorUtils.formYarnHistoryServerUrl(
        client, historyServer, isSslEnabled);
    // The permanent source is tied to the service and refreshed with the history server URL.
    Source source = getSourceManager().fetchAndUpdatePermanentSource(service,
        yarnHistoryServerUrl, cluster);
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
    // The run id is recorded before the resource manager checks, so it stays in the map even when
    // no task is returned below.
    sourceToExtractorRunId.put(source, extractorRunId);

    Collection<ApiRole> resourceManagerServers = client.getRolesByType(service,
        "RESOURCEMANAGER");
    ApiRole activeResourceManager = null;
    // One resource manager is used directly. Several means HA mode, and the first one reporting
    // ACTIVE is chosen. None is treated as a configuration error.
    if (resourceManagerServers.size() != 1) {
      if (resourceManagerServers.size() > 1) {
        // RM HA mode. Find the active one.
        for (ApiRole resourceManager : resourceManagerServers) {
          if (resourceManager.getHaStatus() == ApiRole.HaStatus.ACTIVE) {
            activeResourceManager = resourceManager;
            break;
          }
        }
        // If no HA role reports ACTIVE, an empty task list is returned instead of failing.
        if (activeResourceManager == null) {
          LOG.warn("No active resource manager found");
          return Lists.newArrayList();
        }
      } else {
        // Reached only when the role list is empty.
        throw new IllegalStateException("No resource manager configured");
      }
    } else {
      activeResourceManager = Iterables.getOnlyElement(resourceManagerServers);
    }
    String yarnResourceManagerServerUrl = YarnExtractorUtils.formYarnResourceManagerServerUrl(
        client, activeResourceManager, isSslEnabled);
    // Null when the service has no node manager role; the web UI URL is then null too.
    ApiRole nodeManager = Iterables.getFirst(
        client.getRolesByType(service, "NODEMANAGER"), null);
    String yarnWebUiServerUrl = nodeManager == null ? null
        : YarnExtractorUtils.formYarnWebUIServerUrl(client, nodeManager, isSslEnabled);
    // The look-back period comes from server options and reaches the poller through the context.
    long mrJobsLookbackPeriod = getOptions().getMRJobsLookbackPeriod();
    YarnExtractorContext context = new YarnExtractorContext(service.getName(),
        config.isSecure(), emgr, rmgr, source, filters, getStateStore(),
        mrExtractors, getCounters(), mrIdGenerator, getSequenceGenerator(),
        getOptions(), isSslEnabled, tMgrProvider, extractorRunId, getSourceManager(),
        yarnHistoryServerUrl, yarnResourceManagerServerUrl, yarnWebUiServerUrl,
        cluster, mrJobsLookbackPeriod, service, client);

    Collection<YarnApplicationExtractor> extractors = null;
    try {
      // A failure anywhere in this setup is logged and leaves extractors null; the poller is still
      // created.
      extractors = getAppExtractors(client, service, context, sourceToExtractorRunId, cluster);
    } catch (RuntimeException e) {
      // Application extractors are optional; continue extraction without them.
      LOG.warn("Error setting up application extractors Yarn extraction will continue but " +
          "lineage may be incomplete", e);
    }

    LOG.debug("Creating extractor for {} service.", SourceType.YARN.name());
    // One poller per service, and extractors may be null here.
    return Lists.<Runnable>newArrayList(
        new YarnPoller(context, extractors));
  }

  @VisibleForTesting
  Collection<YarnApplicationExtractor> getAppExtractors(
      CmApiClient client,
      ApiService service,
      YarnExtractorContext context,
      Map<Source, String> sourceToExtractorRunIds,
      ApiCluster cluster) {
    // Stays null when no application extractor factories are configured.
    Collection<YarnApplicationExtractor> extractors = null;
    // Each factory may support several services. For example, two factories with two services each
    // give up to four extractors, and any one whose creation throws is skipped.
    if (yarnAppExtractorFactories != null) {
      extractors = Lists.newLinkedList();
      for (YarnAppExtractorFactory factory : yarnAppExtractorFactories) {
        for (ApiService appService : factory.getSupportedServices(client, service)) {
          try {
            extractors.add(factory.newExtractor(context, client, appService,
                sourceToExtractorRunIds, cluster));
          } catch (RuntimeException e) {
            // Only the factory's service type is logged; the exception is not passed to the
            // logger.
            LOG.warn("Error setting up application extractor for service type {}.",
                factory.getAppServiceType());
          }
        }
      }
    }
    // Returns null when there are no factories, and otherwise a list that may be empty.
    return extractors;
  }
}
