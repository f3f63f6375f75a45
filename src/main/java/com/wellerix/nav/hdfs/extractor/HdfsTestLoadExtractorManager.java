/*
 * Supplies test-only HDFS extraction tasks, active only under the 'test' Spring profile.
 * isCompatible accepts only HDFS services on CDH 5.0.0 or later. For each name node role of such a
 * service, getTasksInternal builds a per-node Hadoop configuration, resolves the source from its
 * default filesystem URL, creates a new extractor run id, and wraps all of these in a test-load
 * shim task. A single HdfsIdGenerator instance is shared by every task this factory creates.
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
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.cxf.common.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

//Test-only extractor factory, active with the 'test' profile. For each name node of a
//CDH5 (or later) HDFS service it creates a test load extractor task.
@Component
@Profile(value = {"test"})
public class HdfsTestLoadExtractorManager extends AbstractCmExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(
      HdfsTestLoadExtractorManager.class);
  private static final String HDFS_SERVICE_TYPE = "HDFS";
  private static final String NAME_SERVICE_CONFIGURATION_NAME =
      "dfs_federation_namenode_nameservice";
  private static final String NAME_NODE_ROLE_TYPE = "NAMENODE";
  private static final String DEFAULT_FS_URL_PROP = "fs.defaultFS";

  private final HdfsIdGenerator hdfsIdGenerator = new HdfsIdGenerator();
  private final EntityFilters filters;

  @Autowired
  public HdfsTestLoadExtractorManager(NavOptions options, SourceManager sourceManager,
      Linker linker, EntityFilters filters,
      ExtractorStateStore stateStore, SequenceGenerator sequenceGenerator,
      EventService eventService, ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager, sequenceGenerator, eventService,
        extractorManager);
    this.filters = filters;
  }

  @Override
  protected List<Runnable> getTasksInternal(CmApiClient client,
      ApiCluster cluster, ApiService service, HadoopConfiguration config,
      ElementManagerFactory emf, RelationManagerFactory rmf,
      Map<Source, String> sourceToExtractorRunId) {
    // The superuser is looked up once per service and shared by the tasks of all its name nodes.
    String superuser = getSuperuser(client, service);
    List<Runnable> tasks = Lists.newArrayList();
    Collection<ApiRole> nameNodes = client.getRolesByType(service, NAME_NODE_ROLE_TYPE);
    // Each name node corresponds to a name service. For each name node, get the
    // name service, source URL, and source and return a task.
    for (ApiRole nameNode : nameNodes) {
      // For a non-federated service this value can be null or empty, and makeCombinedConfig then
      // skips loading the role's own config files when SSL is also off.
      String nameService = client.getRoleConfig(nameNode,
          NAME_SERVICE_CONFIGURATION_NAME);

      HadoopConfiguration taskConf = makeCombinedConfig(client, config, nameNode,
          nameService, service);

      // hdfs://<nameservice>
      String sourceUrl = taskConf.getString(DEFAULT_FS_URL_PROP);

      // The source is keyed by the URL taken from the combined configuration, so name nodes with
      // different name services map to different sources.
      Source source = getSourceManager().fetchAndUpdatePermanentSource(service,
          sourceUrl, cluster);
      // Each source gets its own run id, so every name node's task is tagged separately.
      String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(source);

      HdfsTestLoadExtractorShim hdfsLoadTestTask = new HdfsTestLoadExtractorShim(superuser,
          service.getName(), nameService, emf, rmf, source, hdfsIdGenerator,
          getSequenceGenerator(), filters, getStateStore(), taskConf, getOptions(),
          extractorRunId);
      tasks.add(hdfsLoadTestTask);
    }
    return tasks;
  }

  @Override
  public boolean isCompatible(CmApiClient client, ApiCluster cluster,
      ApiService service) {
    // The version check comes first, so any pre-CDH5 cluster is rejected whatever its service
    // type.
    if (Release.parse("CDH", cluster.getFullVersion())
        .lessThan(CdhReleases.CDH5_0_0)) {
      return false;
    }
    return HDFS_SERVICE_TYPE.equals(service.getType());
  }

  private String getSuperuser(CmApiClient client, ApiService service) {
    String superuser = client.getServiceConfig(service, "hdfs_user_to_impersonate");
    // The impersonation setting takes precedence; the service's process user is used only when
    // that setting is null or empty.
    if (StringUtils.isEmpty(superuser)) {
      superuser = client.getServiceConfig(service, "process_username");
    }
    return superuser;
  }

  HadoopConfiguration makeCombinedConfig(CmApiClient client, HadoopConfiguration config,
      ApiRole nameNode, String nameService, ApiService service) {
    HadoopConfiguration combined;
    boolean isSslEnabled = Boolean.parseBoolean(client.getServiceConfig(service,
        "hdfs_hadoop_ssl_enabled"));
    // With SSL off and no name service, the result is just a mutable copy of the service
    // configuration. Otherwise the role's core-site.xml and hdfs-site.xml are loaded first.
    if (!isSslEnabled && Strings.isNullOrEmpty(nameService)) {
      // If SSL is disabled and this is not a federated config we do not need to add
      // any additional config items.
      combined = new HadoopConfiguration(Maps.newHashMap(config.asStringMap()));
    } else {
      combined = new HadoopConfiguration();
      String[] configFiles = {"core-site.xml", "hdfs-site.xml"};
      for (String configFile : configFiles) {
        try {
          combined.load(client.getRoleConfigFile(nameNode, configFile));
        } catch (IOException ioe) {
          // A failed config file read is rethrown unchecked, which ends task creation for the
          // whole service rather than skipping this name node.
          throw Throwables.propagate(ioe);
        }
      }

      // Service-level entries are applied after the files, so they override any key of the same
      // name loaded from core-site.xml or hdfs-site.xml.
      for (Map.Entry<String, String> entry : config.asStringMap().entrySet()) {
        combined.setProperty(entry.getKey(), entry.getValue());
      }
    }
    return combined;
  }
}
