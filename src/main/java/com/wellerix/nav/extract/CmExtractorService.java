/*
 * Each poll connects to the CM API, walks every cluster and service, records sources and their
 * relations to clusters, and turns each eligible service into at most one CdhClientExtractionTask
 * that runs that service's extractor tasks in order. getTasks builds the client and closes it on
 * every path. createExtractionTasks does the per-cluster bookkeeping inside one Transaction and
 * calls processService for each service. processService fetches a configuration, updates the
 * config cache and registers push and Spark push extractors as a side effect. It then gathers
 * tasks from compatible CmExtractorFactory beans and wraps them through getExtractionTask with a
 * principal and keytab. The keytab is fetched lazily and reused only within one poll.
 */
package com.wellerix.nav.extract;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.pushextractor.PushExtractor;
import com.wellerix.nav.pushextractor.PushExtractorFactory;
import com.wellerix.nav.pushextractor.PushExtractorManager;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractorFactory;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractorManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.ExtractorUtils;
import com.wellerix.nav.utils.SecurityUtil;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.BadRequestException;

import org.apache.commons.io.IOUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service that polls CM for clusters, services, and client configurations,
 * and sets up the factories of extractors that will take care of getting
 * entities and relations out of those services.
 */
@Component
public class CmExtractorService implements ExtractorFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(CmExtractorService.class);

  /**
   * Service config key whose value names the MapReduce/YARN dependency of a Hive or Oozie service.
   */
  @VisibleForTesting
  static final String MAPREDUCE_YARN_SERVICE = "mapreduce_yarn_service";

  private final NavOptions options;
  private final CdhExecutorFactory executorFactory;
  private final ServiceConfigCache configCache;
  private final List<CmExtractorFactory> factories;
  private final TrustManagerProvider trustManagerProvider;
  private final List<PushExtractorFactory> pushFactories;
  private final List<SparkPushExtractorFactory> sparkPushFactories;
  private final SourceManager sourceManager;
  private final ClusterManager clusterManager;
  /**
   * processService registers each push extractor here under the cluster name and service name.
   */
  PushExtractorManager pushExtractorManager;
  SparkPushExtractorManager sparkPushExtractorManager;
  /**
   * Keytab fetched lazily by getCachedKeytab and cleared at the start of every
   * createExtractionTasks, so a keytab is never carried from one poll to the next.
   */
  private byte[] cachedKeytab;

  @Autowired
  public CmExtractorService(NavOptions options, CdhExecutorFactory executorFactory,
      ServiceConfigCache configCache, List<CmExtractorFactory> factories,
      TrustManagerProvider trustManagerProvider,
      List<PushExtractorFactory> pushFactories,
      List<SparkPushExtractorFactory> sparkPushFactories,
      PushExtractorManager pushExtractorManager,
      SparkPushExtractorManager sparkPushExtractorManager,
      SourceManager sourceManager, ClusterManager clusterManager) throws IOException {
    this.options = options;
    this.executorFactory = executorFactory;
    this.configCache = configCache;
    this.factories = factories;
    this.trustManagerProvider = trustManagerProvider;
    this.pushFactories = pushFactories;
    this.sparkPushFactories = sparkPushFactories;
    this.pushExtractorManager = pushExtractorManager;
    this.sparkPushExtractorManager = sparkPushExtractorManager;
    this.sourceManager = sourceManager;
    this.clusterManager = clusterManager;
  }

  @Override
  public List<Runnable> getTasks(ElementManagerFactory emf, RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks) {

    // While extraction is paused no client is created and no sources, relations or extractors are
    // touched.
    if (options.isExtractionPaused()) {
      LOG.info(
          "nav.extraction.pause was set to true, no CM service extraction tasks " +
              "will be performed"
      );
      return Collections.emptyList();
    }

    CmApiClient client = null;
    try {
      client = new CmApiClient(options.getCmUrl(), options.getCmUser(),
          options.getCmPassword(),
          options.getRoleName(),
          trustManagerProvider);
      return createExtractionTasks(client, emf, rmf, currentlyRunningTasks);

    } catch (IOException ioe) {
      // Throwables.propagate wraps the checked IOException in a RuntimeException, so callers only
      // see unchecked failures.
      throw Throwables.propagate(ioe);
    } finally {
      // closeQuietly accepts the null left when the client constructor threw, and swallows any
      // error from closing.
      IOUtils.closeQuietly(client);
    }
  }

  /**
   * Walks clusters, then services. For each valid service it ensures a permanent Source exists and
   * queues any missing cluster-to-source PARENT_CHILD relation and any template relation. It then
   * asks processService for tasks, unless a CdhClientExtractionTask for that service is still
   * running. An exception from one service's processService is logged and the loop moves on.
   * Relations are collected in memory and written in a single begin/commit at the end. The global
   * source iteration is updated only when nothing was propagated, since a propagated exception
   * skips that step.
   */
  @VisibleForTesting
  List<Runnable> createExtractionTasks(CmApiClient client, ElementManagerFactory emf,
      RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks) {

    // The keytab is cached for a single polling cycle only.
    cachedKeytab = null;

    LOG.debug("Polling Cloudera Manager...");
    Source clusterSource = sourceManager.getClusterSource();
    // One run id is shared by every cluster, source and relation created in this poll, and the
    // same id is recorded as the global iteration at the end.
    String clusterExtractionRunId = UtilityIdGenerator.getNextExtractorRunId(clusterSource);
    List<Runnable> tasks = Lists.newArrayList();

    try (Transaction transaction =
             new Transaction(emf.createElementManager(), rmf.createRelationManager())) {
      Collection<Relation> sourceToClusterRelations = Lists.newLinkedList();
      for (ApiCluster c : client.getClusters()) {
        Release cdhRelease = Release.parse("CDH", c.getFullVersion());
        if (cdhRelease.atLeast(CdhReleases.CDH7_0_0)) {
          // Clusters on CDH 7 and later are skipped.
          continue;
        }

        ClusterInstance clusterInstance = clusterManager
            .findOrCreatePermanentCluster(c, clusterSource.getId(),
                clusterExtractionRunId);

        LOG.debug("CLUSTER: {}", c.getName());
        for (ApiService s : client.getServices(c)) {
          if (!isValidSourceType(s.getType())) {
            continue;
          }

          Source source = sourceManager.createIfAbsentPermanentSource(s, client, c);
          // Only a missing PARENT_CHILD relation between the cluster instance and the source is
          // queued; an existing one is left as it is.
          if (!sourceManager
              .isRelationPresent(clusterInstance.getId(), source.getId(),
                  Relation.RelationshipType.PARENT_CHILD, transaction.getRm())) {

            Relation relation = sourceManager
                .createSourceToClusterRelation(clusterInstance, source,
                    clusterExtractionRunId);
            sourceToClusterRelations.add(relation);
          }

          // orNull turns an absent template into null, which is passed on as is to
          // createClusterToSourceTemplateRelation.
          ClusterTemplate clusterTemplate =
              clusterManager.fetchClusterTemplate(c).orNull();
          Optional<Relation> templateRelation = sourceManager
              .createClusterToSourceTemplateRelation(c, s, client, clusterTemplate,
                  clusterExtractionRunId, transaction.getRm(), transaction.getEm());
          if (templateRelation.isPresent()) {
            sourceToClusterRelations.add(templateRelation.get());
          }

          LOG.debug("  SERVICE: {}", s.getName());
          // Skipping a service with a running task stops a second CdhClientExtractionTask from
          // being queued for it, while the source and relation bookkeeping above still happens in
          // this poll.
          if (isProcessingService(currentlyRunningTasks, s)) {
            LOG.debug(
                "Ignoring service {} in this run as there is an existing active task" +
                    " for this service",
                Util.getServiceIdentity(s)
            );
          } else {
            try {
              List<Runnable> serviceTasks = processService(client, c, s, emf, rmf);
              if (!serviceTasks.isEmpty()) {
                tasks.addAll(serviceTasks);
              }
            } catch (Exception e) {
              LOG.warn("Error dispatching tasks for service {}/{}", c.getName(),
                  s.getName());
              LOG.warn("Exception was:", e);
            }
          }
        }
      }

      // No transaction is begun when the poll found no new relations.
      if (!sourceToClusterRelations.isEmpty()) {
        transaction.begin();
        transaction.addRelations(sourceToClusterRelations, false);
        transaction.commit();
      }
    } catch (IOException | RuntimeException e) {
      // propagate always throws: runtime exceptions are rethrown unchanged and IOException is
      // wrapped. The transaction has already been closed by try-with-resources before this catch
      // runs.
      Throwables.propagate(e);
    }

    sourceManager.updateGlobalSourceExtractorIteration(clusterSource, clusterExtractionRunId);
    return tasks;
  }

  /**
   * A service type is valid when its converted name matches a SourceType constant. Other services
   * get no Source, no relations and no tasks.
   */
  private boolean isValidSourceType(String sourceType){
    return CommonUtils.isValidEnum(
        SourceType.class,
        ExtractorUtils.serviceTypeConversion(sourceType)
    );
  }

  /**
   * Matches by service identity string and counts only CdhClientExtractionTask instances; running
   * tasks of any other type never block a service. Example: a running task whose getService()
   * equals Util.getServiceIdentity(service) makes this return true.
   */
  private boolean isProcessingService(Collection<Runnable> currentlyRunningTasks,
      ApiService service) {
    for (Runnable r : currentlyRunningTasks) {
      if (r instanceof CdhClientExtractionTask) {
        CdhClientExtractionTask t = (CdhClientExtractionTask) r;
        if (t.getService().equals(Util.getServiceIdentity(service))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the keytab already fetched in this poll, or asks the client for it when none is held
   * yet. processService calls it only for secure configurations.
   */
  private byte[] getCachedKeytab(CmApiClient client) throws IOException {
    if (cachedKeytab == null) {
      cachedKeytab = client.getKerberosKeytab();
    }

    return cachedKeytab;
  }


  /**
   * Builds the service's HadoopConfiguration. Oozie gets only its dependency's Kerberos setting;
   * other services get their client config, or an empty one when the API answers with
   * BadRequestException. It then consults the three factory lists. Push and Spark push extractors
   * are registered with their managers as a side effect and add no tasks; only CmExtractorFactory
   * tasks are returned. An exception from any single factory is logged and that factory is
   * skipped.
   */
  private List<Runnable> processService(CmApiClient client, ApiCluster cluster,
      ApiService service, ElementManagerFactory emf, RelationManagerFactory rmf)
      throws IOException {
    HadoopConfiguration conf;
    if ("OOZIE".equals(service.getType())) {
      conf = getOozieConfig(client, cluster, service);
    } else {
      try {
        conf = client.getClientConfig(cluster, service);
      } catch (BadRequestException e) {
        // Not all services provide client configs.
        LOG.info("Service {} of type {} does not have client configs.",
            service.getName(), service.getType());
        conf = new HadoopConfiguration();
      }
    }

    configCache.update(cluster, service, conf, client);

    // Hive also needs the client configs of its HDFS/MR dependency.
    if (SourceType.HIVE.name().equals(service.getType())) {
      // Because putAll replaces existing values, dependency entries overwrite Hive config keys of
      // the same name. This happens after the config cache was updated.
      conf.getMap().putAll(getHiveDependencyConfigs(client, cluster, service).getMap());
    }

    List<CmExtractorFactory> serviceFactories = Lists.newArrayList();
    for (CmExtractorFactory factory : factories) {
      try {
        if (factory.isCompatible(client, cluster, service)) {
          serviceFactories.add(factory);
        }
      } catch (Exception e) {
        LOG.warn("Exception while processing CM extractor factory {}.",
            factory.getClass().getName());
        LOG.warn("Stack trace:", e);
      }
    }


    for (PushExtractorFactory factory : pushFactories) {
      try {
        if (factory.isCompatible(client, cluster, service)) {
          Optional<PushExtractor> extractor = factory
              .getExtractor(client, service, cluster, emf, rmf, conf);
          if (extractor.isPresent()) {
            pushExtractorManager.addExtractor(cluster.getName(), service.getName(),
                extractor.get());
          }
        }
      } catch (Exception e) {
        LOG.warn("Exception while processing push extractor factory {}.",
            factory.getClass().getName());
        LOG.warn("Stack trace:", e);
      }
    }

    for (SparkPushExtractorFactory factory : sparkPushFactories) {
      try {
        if (factory.isCompatible(cluster, service)) {
          sparkPushExtractorManager.addExtractor(cluster.getName(), service.getName(), factory
              .getExtractor(service, emf, rmf, cluster));
        }
      } catch (Exception e) {
        LOG.warn("Exception while processing push extractor factory {}.",
            factory.getClass().getName());
        LOG.warn("Stack trace:", e);
      }
    }

    // With no compatible CmExtractorFactory, the service gets no task and no principal or keytab
    // is fetched, but push extractors registered above stay registered.
    if (serviceFactories.isEmpty()) {
      return Collections.emptyList();
    }

    List<Runnable> tasks = Lists.newArrayList();
    for (CmExtractorFactory factory : serviceFactories) {
      try {
        List<Runnable> factoryTasks =
            factory.getTasks(client, cluster, service, conf, emf, rmf);
        if (factoryTasks != null && !factoryTasks.isEmpty()) {
          tasks.addAll(factoryTasks);
        }
      } catch (Exception e) {
        LOG.warn("Exception while processing CM extractor factory {}.",
            factory.getClass().getName());
        LOG.warn("Stack trace:", e);
      }
    }

    // A compatible factory that yields no tasks still leads to a CdhClientExtractionTask with an
    // empty list, whose run only creates and disposes an executor.
    if (tasks.isEmpty()) {
      LOG.info("No tasks to execute for service {}/{}.", cluster.getName(),
          service.getName());
    }

    // The keytab is fetched only for a secure configuration; otherwise null is passed to
    // getPrincipalAndKeytab.
    boolean isSecure = conf.isSecure();
    Pair<String, byte[]> principalAndKeyTab = SecurityUtil
        .getPrincipalAndKeytab(client, options, isSecure,
            service.getClusterRef().getClusterName(),
            service.getName(),
            isSecure ? getCachedKeytab(client) : null);

    return getExtractionTask(client, cluster, service, conf, emf, tasks, principalAndKeyTab);
  }

  /**
   * Maps the cluster release to an executor version. Releases below CdhReleases.CDH5_0_0 are
   * rejected with IllegalArgumentException, releases from CDH6_0_0 up use CdhVersion.CDH6, and
   * those in between use CDH5. Example: a release at or above CDH6_0_0 but below CDH7_0_0 (higher
   * ones were skipped in createExtractionTasks) yields CDH6. The exception reaches
   * createExtractionTasks, which logs it for that service only.
   */
  protected List<Runnable> getExtractionTask(CmApiClient client, ApiCluster cluster, ApiService service,
      HadoopConfiguration conf, ElementManagerFactory emf, List<Runnable> tasks,
      Pair<String, byte[]> principalAndKeyTab) {

    Release cdhRelease = Release.parse("CDH", cluster.getFullVersion());
    if (cdhRelease.lessThan(CdhReleases.CDH5_0_0)) {
      throw new IllegalArgumentException(
          "Unsupported CDH version: " + cluster.getFullVersion());
    }

    CdhVersion version = CdhVersion.CDH5;
    if (cdhRelease.atLeast(CdhReleases.CDH6_0_0)) {
      version = CdhVersion.CDH6;
    }

    // Wraps all of the service's tasks in one runnable keyed by the service identity, which
    // isProcessingService later matches against.
    Runnable task = new CdhClientExtractionTask(Util.getServiceIdentity(service),
        version, conf, tasks, executorFactory,
        principalAndKeyTab.getValue0(), principalAndKeyTab.getValue1());
    return Collections.singletonList(task);
  }

  private HadoopConfiguration getHiveDependencyConfigs(CmApiClient client,
      ApiCluster cluster, ApiService service) throws IOException {
    // Prefers the MapReduce/YARN dependency and falls back to the hdfs_service config. checkState
    // throws IllegalStateException when neither key is set, which fails processService for that
    // Hive service.
    String dependencyName = client.getServiceConfig(service, MAPREDUCE_YARN_SERVICE);
    if (dependencyName == null) {
      dependencyName = client.getServiceConfig(service, "hdfs_service");
      Preconditions.checkState(dependencyName != null,
          "Unable to find HDFS/MR dependency for Hive service '%s'.", service.getName());
    }

    ApiService dependency = client.findDependency(cluster, service, dependencyName);
    return client.getClientConfig(cluster, dependency);
  }

  // The Oozie config only records whether its MapReduce/YARN dependency
  // uses Kerberos.
  @VisibleForTesting
  HadoopConfiguration getOozieConfig(CmApiClient client, ApiCluster cluster,
      ApiService service) throws IOException {
    String dependencyName = client.getServiceConfig(service, MAPREDUCE_YARN_SERVICE);
    ApiService dependency = client.findDependency(cluster, service, dependencyName);
    HadoopConfiguration config = client.getClientConfig(cluster, dependency);

    // A fresh configuration gets only the Kerberos authentication property, and only when the
    // dependency's config is secure; all other dependency settings are left out.
    HadoopConfiguration oozieConfig = new HadoopConfiguration();
    if (config.isSecure()) {
      oozieConfig.addProperty("hadoop.security.authentication", "kerberos");
    }

    return oozieConfig;
  }

}
