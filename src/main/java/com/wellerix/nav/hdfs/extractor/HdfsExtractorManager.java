/*
 * Builds the extraction tasks for each HDFS service on a cluster at CDH 5.0.0 or later, one group
 * of tasks per NameNode whose HA status is not STANDBY. For each such NameNode it merges
 * configuration, fetches and updates the permanent Source keyed by the fs.defaultFS URL, makes a
 * new extractor run id and records it in the caller's source-to-run-id map. The tasks are appended
 * in a fixed order: relation upgrader, upgrade runner, entity extractor, optional dataset
 * extractor, then parent-child relation builder. Every NameNode shares the counters, id generator
 * and filters held in fields, while each NameNode gets its own run id and last-created-id holder.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCmExtractorFactory;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.datasets.DatasetExtractorShim;
import com.wellerix.nav.hdfs.upgrade.HdfsUpgradeRunner;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.cxf.common.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Extractor creation component. For every HDFS service, it finds the non-standby NameNodes via
 * the CM API and returns extraction tasks for each of them.
 */
@Component
public class HdfsExtractorManager extends AbstractCmExtractorFactory {

  /**
   * Nameservice info as a source property.
   */
  public static final String NAMESERVICE_RESOURCE_PROP = "nameservice";

  @VisibleForTesting
  static final String HDFS_SERVICE_TYPE = "HDFS";
  @VisibleForTesting
  static final String NAME_NODE_ROLE_TYPE = "NAMENODE";
  @VisibleForTesting
  static final String NAME_SERVICE_CONFIGURATION_NAME = "dfs_federation_namenode_nameservice";
  @VisibleForTesting
  static final String DEFAULT_FS_URL_PROP = "fs.defaultFS";

  /**
   * One instance is registered with JMX and handed to every entity extractor, so its stats add up
   * across all NameNodes and services this factory serves.
   */
  private final HdfsCounters counters;
  private final HdfsIdGenerator hdfsIdGenerator;
  private final EntityFilters filters;
  private static final Logger LOG = LoggerFactory.getLogger(HdfsExtractorManager.class);

  @Autowired
  public HdfsExtractorManager(
      NavOptions options, SourceManager sourceManager, Linker linker,
      EntityFilters filters, ExtractorStateStore stateStore,
      SequenceGenerator sequenceGenerator, EventService eventService,
      ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager, sequenceGenerator, eventService, extractorManager);
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    this.counters = new HdfsCounters();
    // A failed registration, such as a bean already registered under the same name, is logged and
    // ignored, so construction still succeeds and the counters still collect values.
    try {
      mbs.registerMBean(counters, new ObjectName(HdfsExtractorMXBean.NAME));
    } catch (Exception ex) {
      LOG.error("Unable to register jmx beans...");
    }
    this.hdfsIdGenerator = new HdfsIdGenerator();
    this.filters = filters;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster,
      ApiService service) {
    // Minimum version for this extractor is 5.0.0
    if (Release.parse("CDH", cluster.getFullVersion()).lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }
    // Exact, case-sensitive match against the CM service type.
    return HDFS_SERVICE_TYPE.equals(service.getType());
  }

  @Override
  public List<Runnable> getTasksInternal(CmApiClient client, ApiCluster cluster,
      ApiService service, HadoopConfiguration config, ElementManagerFactory emf,
      RelationManagerFactory rmf, Map<Source, String> sourceToExtractorRunId) {
    List<Runnable> tasks = Lists.newArrayList();
    Collection<ApiRole> nameNodes = client.getRolesByType(service, NAME_NODE_ROLE_TYPE);
    String superuser = getSuperuser(client, service);
    for (ApiRole nameNode : nameNodes) {

      // Only an explicit STANDBY status is skipped, so an active NameNode or one with no HA status
      // at all is extracted.
      if (nameNode.getHaStatus() == ApiRole.HaStatus.STANDBY) {
        LOG.debug("Skipping namenode {} because it's not active.", nameNode.getName());
        continue;
      }

      // May be null for a NameNode with no federation nameservice; in that case no nameservice
      // property is set, and with SSL off only the client config is used.
      String nameService = client.getRoleConfig(nameNode,
              NAME_SERVICE_CONFIGURATION_NAME);
      // This modifies the shared config on every iteration, before it is combined into the config
      // handed to the tasks below.
      HdfsExtractorUtils.prepareConfigurationForHDFSExtraction(config);
      // A fresh combined configuration is built per NameNode, so task settings for one NameNode do
      // not leak into another.
      HadoopConfiguration taskConf = makeCombinedConfig(client, config, nameNode,
          nameService, service);
      String sourceUrl = taskConf.getString(DEFAULT_FS_URL_PROP);
      Source source = getSourceManager()
              .fetchAndUpdatePermanentSource(service, sourceUrl, cluster);
      if (nameService != null) {
        // The nameservice is kept as a source property so it travels with the Source handed to
        // each task.
        source.setProperties(ImmutableMap.of(NAMESERVICE_RESOURCE_PROP, nameService));
      }

      // The same run id is passed to every task for this NameNode; entities not stamped with it
      // are the ones the DAO later returns as candidates for deletion.
      String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
      sourceToExtractorRunId.put(source, extractorRunId);

      HdfsPCRelationUpgrader relationUpgrader = new HdfsPCRelationUpgrader(
        service.getName(), nameService, emf, rmf, source, getSequenceGenerator(),
        getOptions(), extractorRunId, getStateStore());
      tasks.add(relationUpgrader);

      HdfsUpgradeRunner upgrader = createHdfsUpgrader(
        service.getName(), taskConf, emf, nameService, source, extractorRunId,
        cluster.getFullVersion(), srcMgr);
      tasks.add(upgrader);

      // Shared only between the entity extractor and the relation builder of this NameNode, giving
      // them one common value for the last element id created.
      MutableLong lastElementIdCreated = new MutableLong();
      LOG.debug("Creating entity extractor for service {}, nameService {}.",
        service.getName(), nameService);
      HdfsExtractorShim entityExtractor = new HdfsExtractorShim(
          superuser, service.getName(), nameService, emf, rmf, counters, source,
          hdfsIdGenerator, getSequenceGenerator(), filters, getStateStore(),
          taskConf, getOptions(), extractorRunId, cluster.getFullVersion(),
          lastElementIdCreated);
      tasks.add(entityExtractor);

      // The dataset extractor is optional and sits between entity extraction and relation building
      // in the task list.
      if (getOptions().isDatasetExtractionEnabled()) {
        LOG.debug("Creating dataset extractor for service {}, nameService {}.",
          service.getName(), nameService);
        DatasetExtractorShim datasetExtractor = new DatasetExtractorShim(
            superuser, service.getName(), nameService, emf, rmf, source,
            getStateStore(), taskConf, getSequenceGenerator(), getOptions(),
            extractorRunId);
        tasks.add(datasetExtractor);
      }

      // Added last for the NameNode, after every other task in its group.
      HdfsPCRelationBuilder pcRelationBuilder = new HdfsPCRelationBuilder(
        emf, rmf, source, getSequenceGenerator(), getOptions(),
        extractorRunId, lastElementIdCreated);
      tasks.add(pcRelationBuilder);

    }
    return tasks;
  }

  private HdfsUpgradeRunner createHdfsUpgrader(
      String serviceName, HadoopConfiguration config, ElementManagerFactory emf,
      String nameService, Source source, String extractorRunId,
      String cdhFullVersion, SourceManager srcMgr) {
    LOG.debug("Creating upgrader for service {}, nameService {}.",
      serviceName, nameService);
    return new HdfsUpgradeRunner(
      serviceName, nameService, emf, getStateStore(), config, getOptions(),
      source, extractorRunId, cdhFullVersion, srcMgr);
  }

  /**
   * Gets the superuser that owns extracted entities.
   */
  private String getSuperuser(CmApiClient client, ApiService service) {
    // Prefers the configured impersonation user and falls back to the service's process user when
    // that value is null or empty; the result can still be empty if both are unset.
    String superuser = client.getServiceConfig(service,
            "hdfs_user_to_impersonate");
    if (StringUtils.isEmpty(superuser)) {
      superuser = client.getServiceConfig(service,
              "process_username");
    }
    return superuser;
  }

  @VisibleForTesting
  HadoopConfiguration makeCombinedConfig(CmApiClient client, HadoopConfiguration config,
                                         ApiRole nameNode, String nameService, ApiService service) {
    HadoopConfiguration combined;
    // parseBoolean treats null or any value other than "true", in any case, as false.
    boolean isSslEnabled = Boolean.parseBoolean(
      client.getServiceConfig(service, "hdfs_hadoop_ssl_enabled"));
    // Example: SSL off and nameService null or empty gives a plain copy of the client config; SSL
    // on, or a nameservice such as "ns1", loads the NameNode's role files instead.
    if (!isSslEnabled && Strings.isNullOrEmpty(nameService)) {
      // Add the client config only
      combined = new HadoopConfiguration(Maps.newHashMap(config.asStringMap()));
    } else {
      // Load the NameNode's role configuration files, then overlay the client config
      combined = new HadoopConfiguration();
      String[] configFiles = new String[]{"core-site.xml",
              "hdfs-site.xml"};
      for (String configFile : configFiles) {
        try {
          combined.load(client.getRoleConfigFile(nameNode, configFile));
        } catch (IOException ioe) {
          // An IOException is rethrown unchecked, which aborts task creation for every NameNode of
          // this service.
          throw Throwables.propagate(ioe);
        }
      }
      // client config values take precedence over the role config
      for (Map.Entry<String, String> entry : config.asStringMap().entrySet()) {
        combined.setProperty(entry.getKey(), entry.getValue());
      }
    }
    return combined;
  }
}
