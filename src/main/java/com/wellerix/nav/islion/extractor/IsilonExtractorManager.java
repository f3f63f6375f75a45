/*
 * Extractor factory that recognises Isilon services of CDH 5 or later clusters and builds the
 * HDFS-style extraction tasks for each one. For each service it works out the file-system URL,
 * matches it to a permanent Source and points the HTTP address at the service's WebHDFS endpoint.
 * It then returns a relation upgrader, an entity extractor and a parent-child relation builder
 * that all share one extractor run id. One counters bean, registered with the platform MBean
 * server at construction, is shared by every extractor this manager creates.
 */
package com.wellerix.nav.islion.extractor;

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
import com.wellerix.nav.hdfs.extractor.HdfsExtractorShim;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.extractor.HdfsPCRelationBuilder;
import com.wellerix.nav.hdfs.extractor.HdfsPCRelationUpgrader;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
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

@Component
public class IsilonExtractorManager extends AbstractCmExtractorFactory {

  /**
   * Compared with the service type reported by the cluster manager API; the match is
   * case-sensitive.
   */
  static final String ISILON_SERVICE_TYPE = "ISILON";

  /**
   * A single generator instance is handed to every HdfsExtractorShim built by this manager.
   */
  private final HdfsIdGenerator hdfsIdGenerator = new HdfsIdGenerator();

  /** Entity filters determine whether to keep various element types. */
  private final EntityFilters filters;

  /**
   * Looked up first in the service configuration, before the HDFS_URL_PROP key and then the
   * NameNode's core-site.xml.
   */
  static final String DEFAULT_FS_URL_PROP = "default_fs_name";
  final static String HDFS_URL_PROP = "fs.defaultFS";

  /**
   * Role type used to list NameNodes when neither URL key yields a value.
   */
  static final String NAME_NODE_ROLE_TYPE = "NAMENODE";

  private static final Logger LOG = LoggerFactory.getLogger(IsilonExtractorManager.class);

  /**
   * Registered with JMX in the constructor and passed to each extractor, so all runs update the
   * same counts.
   */
  private final IsilonCounters counters;

  @Autowired
  public IsilonExtractorManager(NavOptions options,
                               SourceManager sourceManager,
                               Linker linker,
                               EntityFilters filters,
                               ExtractorStateStore stateStore,
                               SequenceGenerator sequenceGenerator,
                               EventService eventService,
                               ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager, sequenceGenerator, eventService, extractorManager);
    this.filters = filters;
    this.counters = new IsilonCounters();

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    try {
      // A failure here, such as a second bean with the same object name, is only logged and
      // construction still completes.
      mbs.registerMBean(counters, new ObjectName(IsilonExtractorMXBean.NAME));
    } catch (Exception ex) {
      LOG.error("Unable to register jmx beans...", ex);
    }

  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster,
      ApiService service) {

    // Checked first, so when Isilon support is off the cluster version is never parsed.
    if (!getOptions().isIsilonSupported()) {
      return false;
    }

    // The full version is parsed as a CDH release, and anything earlier than 5.0.0 is rejected.
    if (Release.parse("CDH", cluster.getFullVersion()).lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }

    return ISILON_SERVICE_TYPE.equals(service.getType());
  }

  @Override
  public List<Runnable> getTasksInternal(CmApiClient client, ApiCluster cluster,
                                         ApiService service, HadoopConfiguration config,
                                         final ElementManagerFactory emf, final RelationManagerFactory rmf,
                                         Map<Source, String> sourceToExtractorRunId) {


    // The URL comes from the first of three places that gives a non-empty value: the
    // default_fs_name service setting, then fs.defaultFS in the same config, then fs.defaultFS in
    // the active NameNode's core-site.xml.
    String nameNodeUrl = config.getString(DEFAULT_FS_URL_PROP);

    if (StringUtils.isEmpty(nameNodeUrl)) {
      LOG.debug("Looking for fs.defaultFS in client config");
      nameNodeUrl = config.getString(HDFS_URL_PROP);
    }

    if (StringUtils.isEmpty(nameNodeUrl)) {
      LOG.debug("Looking for fs.defaultFS in core-site.xml");
      // Throws IllegalArgumentException when no NameNode role is outside STANDBY, and that
      // exception ends task creation.
      ApiRole nameNode = findActiveNameNode(client, service);
      // read core-site.xml and determine it from there.
      HadoopConfiguration coreSite = readCoreSite(client, nameNode);
      nameNodeUrl = coreSite.getString(HDFS_URL_PROP);
    }

    // Match the HDFS source for this
    final Source source = getSourceManager()
        .fetchAndUpdatePermanentSource(service, nameNodeUrl, cluster);

    // The WebHDFS URL from the service config supplies the host and port used for HTTP access.
    String webhdfs_url = client.getServiceConfig(service, "webhdfs_url");

    try {
      URL url = new URL(webhdfs_url);
      String host = url.getHost();
      int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();


      // The computed host:port is written into the caller's config object, which is later passed
      // to the extractor.
      config.setProperty("dfs.namenode.http-address", host + ":" + port);

    } catch(MalformedURLException ex) {
      LOG.error("Inavlid url", ex);
      // The source has already been fetched and updated at this point, but no run id is recorded
      // and no tasks are produced.
      return Collections.emptyList();
    }


    // The run id is stored in the caller's map under this source, and the same id is passed to all
    // three tasks.
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);
    sourceToExtractorRunId.put(source, extractorRunId);

    HdfsPCRelationUpgrader relationUpgrader = new HdfsPCRelationUpgrader(service.getName(),
                                                                         null,
                                                                         emf,
                                                                         rmf,
                                                                         source,
                                                                         getSequenceGenerator(),
                                                                         getOptions(),
                                                                         extractorRunId,
                                                                         getStateStore());
    // One holder is shared by the extractor and the relation builder, so any value written by one
    // is visible to the other.
    MutableLong lastElementIdCreated = new MutableLong();

    LOG.debug("Creating entity extractor for service {}", service.getName());
    // Throws NullPointerException if neither user setting is present.
    String superUser  = getSuperuser(client, service);
    HdfsExtractorShim extractor = new HdfsExtractorShim(superUser, service.getName(), null, emf, rmf, counters,
      source, hdfsIdGenerator, getSequenceGenerator(), filters, getStateStore(),
      config, getOptions(), extractorRunId, cluster.getFullVersion(), lastElementIdCreated);

    HdfsPCRelationBuilder pcRelationBuilder = new HdfsPCRelationBuilder(emf, rmf, source,
                                                                        getSequenceGenerator(),
                                                                        getOptions(),
                                                                        extractorRunId,
                                                                        lastElementIdCreated);
    // The list holds, in this order, the relation upgrader, the entity extractor and the
    // parent-child relation builder.
    return ImmutableList.of(relationUpgrader, extractor, pcRelationBuilder);
  }

  private ApiRole findActiveNameNode(CmApiClient client, ApiService service) {
    for (ApiRole nameNode : client.getRolesByType(service, NAME_NODE_ROLE_TYPE)) {
      // Returns the first NameNode in list order whose HA status is anything other than STANDBY,
      // including roles that report no status.
      if (nameNode.getHaStatus() != ApiRole.HaStatus.STANDBY) {
        return nameNode;
      }
    }
    // Also reached when the service has no NameNode roles at all.
    throw new IllegalArgumentException("All namenodes are on standby");
  }

  private String getSuperuser(CmApiClient client, ApiService service) {
    // If hdfs_user_to_impersonate is not set, process_username is used.
    String superuser = client.getServiceConfig(service, "hdfs_user_to_impersonate");
    if (StringUtils.isEmpty(superuser)) {
      superuser = client.getServiceConfig(service, "process_username");
    }
    // Only null is rejected here; an empty process_username is returned as it is.
    Preconditions.checkNotNull(superuser);
    return superuser;
  }

  private HadoopConfiguration readCoreSite(CmApiClient client, ApiRole nameNode) {
    HadoopConfiguration config = new HadoopConfiguration();

    String configFile = "core-site.xml";

    try {
      config.load(client.getRoleConfigFile(nameNode, configFile));
    } catch (IOException ioe) {
      // The checked IOException is rethrown unchecked, wrapped in a RuntimeException, so the
      // failure reaches the getTasksInternal caller.
      throw Throwables.propagate(ioe);
    }
    return config;
  }
}
