/*
 * Builds the small-files reporting ETL tasks from the cluster manager's view of every cluster and
 * schedules them as one composite job. scheduleTasks opens a CM client, and
 * createSmallFilesSpecificTasks walks clusters, then services, then NameNode roles. Each HDFS
 * service becomes one FilesInfoETLTask that wraps a CSV generator for each non-standby NameNode,
 * plus a publisher when the service is the staging one. The final list puts the non-staging
 * services' tasks first, then a TablesInfoETLTask, then the staging service's tasks, then a status
 * updater. clusterName2ClusterMap is filled during the walk and handed to the TablesInfoETLTask,
 * and cachedKeytab is reset for each service.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.smallfiles;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.DWStateService;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskFactory;
import com.wellerix.nav.analytics.dataservices.etl.services.ETLTaskScheduler;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricsService;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.analytics.dataservices.etl.tasks.CompositeETLTask;
import com.wellerix.nav.analytics.dataservices.etl.tasks.ETLTask;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HDFSFIlePublisherShim;
import com.wellerix.nav.hdfs.extractor.HdfsCSVGeneratorShim;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.SecurityUtil;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.BadRequestException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.cxf.common.util.StringUtils;
import org.apache.solr.client.solrj.SolrServer;
import org.javatuples.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Creates the tasks for Small File Reporting and schedule's.
 */
@Component
public class SmallFilesReportTaskFactory implements ETLTaskFactory {

  /**
   * Fallback service config key for the HDFS superuser, read by getSuperuser when the
   * impersonation key is empty.
   */
  private static final String PROCESS_USERNAME = "process_username";

  /**
   * Preferred service config key for the user the generator and publisher tasks run as.
   */
  private static final String HDFS_USER_TO_IMPERSONATE =
      "hdfs_user_to_impersonate";

  private static final Logger LOG =
      LoggerFactory.getLogger(SmallFilesReportTaskFactory.class);

  /**
   * Key under which the NameNode's nameservice is stored in the Source properties.
   */
  public static final String NAMESERVICE_RESOURCE_PROP = "nameservice";

  private static final String NAME_NODE_ROLE_TYPE = "NAMENODE";

  /**
   * NameNode role config key whose value is the nameservice, which is null or empty when none is
   * set.
   */
  private static final String NAME_SERVICE_CONFIGURATION_NAME =
      "dfs_federation_namenode_nameservice";

  /**
   * Property name for the default fs url.
   */
  private static final String DEFAULT_FS_URL_PROP = "fs.defaultFS";

  /**
   * Id and display name of the composite task that wraps every schedulable task in a single
   * scheduled unit.
   */
  private static final String COMPOSITE_EDH_TASK_ID = "edhETLTasks";
  private static final String COMPOSITE_EDH_ETL_TASK_NAME = "Composite EDH ETL Task";

  private final NavOptions options;
  private final TrustManagerProvider trustManagerProvider;
  private final ServiceConfigCache serviceConfigCache;
  private final SourceManager sourceManager;
  private final EntityFilters filters;
  private final CdhExecutorFactory executorFactory;

  // The keytab is retrieved from CM and cached across multiple tasks;
  // it should only be accessed from the getCachedKeytab() method.
  private byte[] cachedKeytab;

  /**
   * Read once in the constructor, so options changed later are not seen by the staging-name
   * precondition.
   */
  private String stagingServiceName;


  private DWStateService dwStateService;
  private ElementManagerFactory emf;
  private SolrServer solrServer;

  private HourlyMetricsService hourlyMetricsService;
  private SourceInfoService sourceInfoService;

  // map is populated during the cluster's run. Used to create the Tables info ETL task.
  private HashMap<String, ApiCluster> clusterName2ClusterMap;

  /**
   * Spring injects the Solr server qualified as "elementStore"; it is passed on only to the
   * TablesInfoETLTask.
   */
  @Autowired
  public SmallFilesReportTaskFactory(NavOptions options,
                                     TrustManagerProvider managerProvider, ServiceConfigCache cache,
                                     SourceManager sourceManager, EntityFilters filters, CdhExecutorFactory executorFactory,
                                     DWStateService dwStateService, ElementManagerFactory emf,
                                     @Qualifier("elementStore") SolrServer solrServer, HourlyMetricsService hourlyMetricsService,
                                     SourceInfoService sourceInfoService) {
    this.options = options;
    this.trustManagerProvider = managerProvider;
    this.serviceConfigCache = cache;
    this.sourceManager = sourceManager;
    this.filters = filters;
    this.executorFactory = executorFactory;
    this.stagingServiceName = options.getHdfsServiceNameForStagingSmallFilesData();
    this.dwStateService = dwStateService;
    this.emf = emf;
    this.solrServer = solrServer;
    this.hourlyMetricsService = hourlyMetricsService;
    this.sourceInfoService = sourceInfoService;
    this.clusterName2ClusterMap = Maps.newHashMap();
  }

  @Override
  public void scheduleTasks(ETLTaskScheduler etlTaskScheduler) {
    // When reporting is disabled nothing is validated, created or scheduled.
    if (options.isSmallFilesReportingEnabled()) {
      LOG.info("Initializing ETL tasks for EDH services.");

      // Both staging settings are checked before the CSV directory or CM client is created, so a
      // missing setting fails fast with IllegalArgumentException.
      Preconditions.checkArgument(!Strings.isNullOrEmpty(stagingServiceName),
          "The name of the HDFS service used for Staging is not provided for small files reporting.");
      Preconditions.checkArgument(!Strings.isNullOrEmpty(options.getHdfsTargetRootPathForSmallFiles()),
          "The HDFS root directory used for Staging is not provided for small files reporting.");
      CmApiClient client = null;
      try {
        // The CSV generators write into this folder and the publisher lists it.
        FileUtils.forceMkdir(options.getSmallFilesCSVFilesRoot());
        // The client is closed in the finally block even when task creation throws; closeQuietly
        // also accepts the null left by a failed constructor.
        client = new CmApiClient(options.getCmUrl(), options.getCmUser(),
            options.getCmPassword(), options.getRoleName(), trustManagerProvider);
        List<ETLTask> tasks = createSmallFilesSpecificTasks(client);
        LOG.info("created {} of tasks.", tasks.size());

        // create the composite ETL task holding every task that may be scheduled.
        CompositeETLTask compositeTask = new CompositeETLTask(COMPOSITE_EDH_TASK_ID, COMPOSITE_EDH_ETL_TASK_NAME);
        // FilesInfoETLTask answers with the same reporting flag checked above, and
        // StatusUpdaterTask always answers true; tasks that answer false are only logged.
        for (ETLTask etlTask : tasks) {
          if (etlTask.isOkayToSchedule())
            compositeTask.addTask(etlTask);
          else
            LOG.info("Skipping the execution of the task {} as its scheduling is disabled.", etlTask.getName());
        }

        // Any non-negative systest interval replaces the normal schedule, using that many minutes
        // as both the initial delay and the period.
        if (options.getSmallFilesTaskIntervalForSystest() >= 0) {
          int systestInerval = options.getSmallFilesTaskIntervalForSystest();
          LOG.info("Scheduling the EDH ETL tasks to every {} minute for systests purpose only.", systestInerval);
          etlTaskScheduler.scheduleEDHTask(compositeTask,
              systestInerval,
              systestInerval,
              TimeUnit.MINUTES);
        } else {
          LOG.info("Scheduling the EDH ETL tasks.");
          // schedule the tasks to run around 1 am the next day and then every n hours.
          int noOfHoursTo0100am = (25 - DateTime.now().getHourOfDay());
          etlTaskScheduler.scheduleEDHTask(compositeTask,
              noOfHoursTo0100am,
              options.getSmallFilesTaskInterval(),
              TimeUnit.HOURS);
        }
      } catch (IOException ioe) {
        // An IOException from creating the CSV directory is rethrown unchecked, so scheduling
        // fails rather than running without the directory.
        throw Throwables.propagate(ioe);
      } finally {
        IOUtils.closeQuietly(client);
      }
    } else {
      LOG.info("No Small files ETL tasks are scheduled as small file reporting is disabled.");
    }
  }

  private List<ETLTask> createSmallFilesSpecificTasks(CmApiClient client) {
    // Collects the tasks of every non-staging service; the staging service's tasks are kept apart
    // so they can be placed after the tables task.
    final List<ETLTask> tasks = Lists.newArrayList();
    // maintin the edh specific tasks list. As the schedule depends on the staging service name.
    final List<ETLTask> serviceTasksForStaging = Lists.newArrayList(); //hdfs for staging
    for (ApiCluster cluster : client.getClusters()) {
      processCluster(client, tasks, serviceTasksForStaging, cluster);
    }

    // Runs after every cluster has been walked, so the map it receives already holds all clusters.
    generateHMSSpecificTasks(tasks, clusterName2ClusterMap);
    // A run with no service matching the configured staging name is rejected, because nothing
    // would publish the generated CSV files.
    if (serviceTasksForStaging != null && !serviceTasksForStaging.isEmpty()) {
      tasks.addAll(serviceTasksForStaging);
      // Appended last, so the status is recorded as the final entry of the composite task. The
      // first argument is the task id and the second its name.
      tasks.add(new StatusUpdaterTask("SmallFiles Task", "Small Files Tasks"));
      return tasks;
    } else {
      String msg = "There are no designated service for staging small files.";
      LOG.error(msg);
      throw new RuntimeException(msg);
    }
  }

  /*
   * Generate HMS specific tasks here.
   */
  private void generateHMSSpecificTasks(List<ETLTask> tasks, HashMap<String, ApiCluster> clusterName2ClusterMap) {
    // The map is passed by reference, so the task sees the clusters recorded by processCluster.
    tasks.add(new TablesInfoETLTask(options, dwStateService, emf,
        solrServer, hourlyMetricsService, sourceInfoService, clusterName2ClusterMap));
  }


  private void processCluster(CmApiClient client, List<ETLTask> tasks, List<ETLTask> serviceTasksForStaging,
                              ApiCluster cluster) {
    LOG.debug("Handling cluster: {}", cluster.getName());
    // A failure in any service propagates out of this loop and aborts the whole run.
    for (ApiService service : client.getServices(cluster)) {
      processService(client, tasks, serviceTasksForStaging, cluster, service);
    }
    // Keyed by cluster name, so a second cluster with the same name replaces the first.
    clusterName2ClusterMap.put(cluster.getName(), cluster);
    LOG.debug("Completed the small files related tasks creation for cluster: {}", cluster.getName());
  }

  private void processService(CmApiClient client, List<ETLTask> tasks, List<ETLTask> serviceTasksForStaging,
                              ApiCluster cluster, ApiService service) {
    // Only services whose type is HDFS produce tasks; all others are skipped silently.
    if (!isValidSourceType(service.getType())) {
      return;
    }

    LOG.debug("Handling  SERVICE: {}", service.getName());
    if (!isProcessingService(service)) {
      try {
        // The source is created if absent only so that its id can be used as the key for the
        // config cache lookup.
        Long serviceSourceID =
            sourceManager.createIfAbsentPermanentSource(service, client, cluster).getId();
        ServiceConfigCache.Entry serviceData =
            serviceConfigCache.getServiceData(serviceSourceID);
        HadoopConfiguration clientConfig = null;
        // On a cache miss the client config is fetched from CM. Because only HDFS services reach
        // here, an empty result is treated as an error.
        if (serviceData == null) {
          LOG.warn("There is no configuration yet created in the cache " +
              "for the service: {}. Preparing the configuration.", service.getName());
          Optional<HadoopConfiguration> clientConfigOptional =
              prepareLocalConfig(client, cluster, service);
          if (!clientConfigOptional.isPresent()) {
            String msg = String.format("Error encountered in generating hadoop configuration " +
                "for the serice %s.", service.getName());
            LOG.error(msg);
            throw new RuntimeException(msg);
          }
          clientConfig = clientConfigOptional.orElse(null);
        } else {
          LOG.warn("Using cached version of configuration for service: {}", service.getName());
          clientConfig = serviceData.getClientConfig();
        }
        // Applied to whichever config was chosen, cached or freshly fetched, before any task is
        // built from it.
        HdfsExtractorUtils.prepareConfigurationForHDFSExtraction(clientConfig);
        final List<ETLTask> serviceTasks = createServiceSpecificETLTasks(client,
            cluster, service, clientConfig);
        if (isServiceDesignatedForSmallFilesStaging(service)) {
          // Allows exactly one staging service; a second service with the matching name, for
          // example in another cluster, throws here and the error is logged and rethrown below.
          Preconditions.checkArgument(serviceTasksForStaging.isEmpty());
          serviceTasksForStaging.addAll(serviceTasks);
        } else {
          if (!serviceTasks.isEmpty()) {
            tasks.addAll(serviceTasks);
          }
        }
      } catch (Throwable t) {
        // Catch regular error and keyberos errors.
        LOG.warn("Error dispatching tasks for service {}/{}", cluster.getName(), service.getName(), t);
        // The failure is rethrown after logging, so one bad service stops task creation for every
        // service.
        throw Throwables.propagate(t);
      }
    } else {
      LOG.debug("Ignoring service {} in this run as there is an existing active task for this service",
          Util.getServiceIdentity(service));
    }
  }

  /**
   * Records a completion time for the small-files run in the DW state service when it runs.
   */
  class StatusUpdaterTask implements ETLTask {

    private String taskName;
    private String taskId;

    public StatusUpdaterTask(String taskId, String taskName) {
      this.taskId = taskId;
      this.taskName = taskName;
    }

    @Override
    public void run() {
      // Saves the task id, an empty second field and the current time as the status record.
      MetricETLStatus metricETLStatus = new MetricETLStatus(this.taskId, "", DateTime.now().toDate());
      dwStateService.save(metricETLStatus);
      LOG.info("Updated the status for the task {} successfully.", taskId);
    }

    @Override
    public String getETLTaskId() {
      return taskId;
    }

    @Override
    public String getName() {
      return taskName;
    }

    @Override
    public boolean isOkayToSchedule() {
      return true;
    }
  }

  /**
   * Matches on service name only, so same-named HDFS services in different clusters all count as
   * the staging service.
   */
  private boolean isServiceDesignatedForSmallFilesStaging(ApiService service) {
    return service.getName().equals(options.getHdfsServiceNameForStagingSmallFilesData());
  }

  private Optional<HadoopConfiguration> prepareLocalConfig(CmApiClient client, ApiCluster cluster,
                                                           ApiService service) throws IOException {
    HadoopConfiguration conf = null;
    // Client configs are requested only for HDFS services; any other type gets an empty Optional.
    if (SourceType.HDFS.name().equals(service.getType())) {
      try {
        conf = client.getClientConfig(cluster, service);
      } catch (BadRequestException e) {
        LOG.info("Service {} of type {} does not have client configs.", service.getName(), service.getType());
        // The BadRequestException is logged and then rethrown unchecked through
        // Throwables.propagate.
        Throwables.propagate(e);
      }
    }
    return Optional.ofNullable(conf);
  }

  private List<ETLTask> createServiceSpecificETLTasks(CmApiClient client,
                                                      ApiCluster cluster, ApiService service,
                                                      HadoopConfiguration clientConfig) throws IOException {
    // Reset the cached keytab in each dispatch call. This makes sure the keytab is always
    // valid, but also means we'll only ever re-use it within this list of tasks. This
    // should be fine.
    cachedKeytab = null;

    List<Runnable> tasks = Lists.newArrayList();

    // A service can have several NameNode roles, for example in HA or federation; each eligible
    // role gets its own generator task.
    Collection<ApiRole> nameNodes = client.getRolesByType(service, NAME_NODE_ROLE_TYPE);


    // Resolved once per service and shared by every generator and publisher created below.
    String superuser = getSuperuser(client, service);
    for (ApiRole nameNode : nameNodes) {
      // Many roles can sometimes be present for a service. We should only care about those that are active.
      if (nameNode.getHaStatus() == ApiRole.HaStatus.STANDBY) {
        LOG.debug("Skipping namenode {} because it's not active.", nameNode.getName());
        continue;
      }

      // read nameservice
      final String nameService = client.getRoleConfig(nameNode, NAME_SERVICE_CONFIGURATION_NAME);
      // The combined config gives fs.defaultFS here and goes to the generator. The publisher gets
      // the plain client config.
      HadoopConfiguration taskConf = makeCombinedConfig(client, clientConfig, nameNode, nameService, service);

      // The source URL comes from fs.defaultFS in the combined config, which may be the NameNode's
      // own value rather than the client's.
      String sourceUrl = taskConf.getString(DEFAULT_FS_URL_PROP);
      final Source source =
          sourceManager.fetchAndUpdatePermanentSource(service, sourceUrl, cluster);
      // TODO setting up the nameservice here is in some sense hardcoding! It should be moved to Source.
      if (nameService != null) {
        // Guarded because ImmutableMap.of rejects null values. When it runs, the map replaces the
        // source's properties.
        source.setProperties(ImmutableMap.of(NAMESERVICE_RESOURCE_PROP, nameService));
      }

      LOG.debug("Creating csv generation task for service {}, nameService {}.", service.getName(), nameService);
      // Generators receive the combined config, while the publisher below receives the plain
      // client config.
      HdfsCSVGeneratorShim imageGeneratorTask = new HdfsCSVGeneratorShim(
          superuser,
          cluster.getUuid(),
          service.getName(),
          nameService,
          source,
          filters,
          taskConf,
          options, cluster.getFullVersion());
      tasks.add(imageGeneratorTask);

      // If HDFS service is designated to populate the staging files then the HDFS file publisher task has to be created.
      if (isServiceDesignatedForSmallFilesStaging(service)) {
        LOG.info("The service {} is the designate service for hosting staging data files.", service.getName());
        HDFSFIlePublisherShim hdfsfilePublisherTask =
            new HDFSFIlePublisherShim(superuser,
                service.getName(),
                nameService,
                source,
                filters,
                clientConfig,
                options, cluster.getFullVersion());
        tasks.add(hdfsfilePublisherTask);
      }
    }

    // The keytab is fetched only for secure configs; otherwise null is passed to SecurityUtil.
    boolean isSecure = clientConfig.isSecure();
    Pair<String, byte[]> principalAndKeyTab = SecurityUtil.getPrincipalAndKeytab(
        client, options, isSecure,
        // principal is based on cluster name
        service.getClusterRef().getClusterName(),
        service.getName(),
        isSecure ? getCachedKeytab(client) : null);

    // Every generator and publisher collected above is wrapped in a single FilesInfoETLTask for
    // this service.
    return createFilesInfoETLTask(client, cluster, service, clientConfig, tasks, principalAndKeyTab);
  }

  /**
   * Protected so subclasses can replace how the collected runnables become ETL tasks; this version
   * always returns one task.
   */
  protected List<ETLTask> createFilesInfoETLTask(CmApiClient client,
                                                 ApiCluster cluster,
                                                 ApiService service,
                                                 HadoopConfiguration conf,
                                                 List<Runnable> tasks,
                                                 Pair<String, byte[]> principalAndKeyTab) {
    LOG.info("Creating the task for cluster {} and service {}", cluster.getDisplayName(), service.getName());
    // The name is "CDH HDFS ImageGenerator <service>" and the id "CDH HDFS ImageGenerator for
    // <service>", following the constructor's name-then-id order.
    ETLTask task = new FilesInfoETLTask(Util.getServiceIdentity(service),
        cluster.getFullVersion(),
        conf,
        tasks,
        executorFactory,
        principalAndKeyTab,
        "CDH HDFS ImageGenerator " + service.getName(),
        "CDH HDFS ImageGenerator for " + service.getName(),
        options);
    return Collections.singletonList(task);
  }

  /**
   * Prefers the impersonation user. When that is null or empty it falls back to the process
   * username, which may itself be empty.
   */
  private String getSuperuser(CmApiClient client, ApiService service) {
    String superuser = client.getServiceConfig(service, HDFS_USER_TO_IMPERSONATE);
    if (StringUtils.isEmpty(superuser)) {
      superuser = client.getServiceConfig(service, PROCESS_USERNAME);
    }
    return superuser;
  }

  private boolean isProcessingService(ApiService s) {
    return false;
  }

  private boolean isValidSourceType(String sourceType) {
    return SourceType.HDFS.name().equals(sourceType);
  }

  @Override
  public LEVEL getInitializationLevel() {
    return LEVEL.FINALLY;
  }

  /**
   * Builds the config a generator task uses for one NameNode; the client config passed in is only
   * read, never changed.
   */
  HadoopConfiguration makeCombinedConfig(CmApiClient client, HadoopConfiguration config,
                                         ApiRole nameNode, String nameService, ApiService service) {

    String sslEnabledValue = client.getServiceConfig(service, "hdfs_hadoop_ssl_enabled");
    // parseBoolean gives false for null or any value other than "true" in any case, so a missing
    // setting counts as SSL disabled.
    boolean isSslEnabled = Boolean.parseBoolean(sslEnabledValue);
    HadoopConfiguration combined;
    // Only a non-SSL service without a nameservice gets a plain copy; SSL or a nameservice
    // requires the NameNode's own site files.
    if (!isSslEnabled && Strings.isNullOrEmpty(nameService)) {
      // Without SSL or a nameservice the client configuration is copied as is
      combined = new HadoopConfiguration(Maps.newHashMap(config.asStringMap()));
    } else {
      combined = new HadoopConfiguration();
      // we get the core-site and hdfs-site for the HDFS Extractor
      for (String configFile : new String[]{"core-site.xml", "hdfs-site.xml"}) {
        try {
          // core-site.xml is loaded before hdfs-site.xml, so on a shared key the hdfs-site value
          // is what remains.
          combined.load(client.getRoleConfigFile(nameNode, configFile));
        } catch (IOException ioe) {
          throw Throwables.propagate(ioe);
        }
      }

      // Client config entries are applied last, so they win; if both the site files and the client
      // config set fs.defaultFS, the client's value is kept.
      for (Map.Entry<String, String> entry: config.asStringMap().entrySet()) {
        combined.setProperty(entry.getKey(), entry.getValue());
      }
    }
    return combined;
  }

  private byte[] getCachedKeytab(CmApiClient client) throws IOException {
    // Lazily fetched from CM and then reused until createServiceSpecificETLTasks resets it for the
    // next service.
    if (cachedKeytab == null) {
      cachedKeytab = client.getKerberosKeytab();
    }
    return cachedKeytab;
  }

}
