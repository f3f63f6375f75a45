package com.wellerix.nav.persist;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.cdhclient.CdhExecutor;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cdh.client.HMSClientInterface;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.DbUrl;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.events.AbstractNavInfraEventListener;
import com.wellerix.nav.events.NavInfraEventListener;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.SourceIdGeneratorFactory;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.EntityCache;
import com.wellerix.nav.utils.ExtractorUtils;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.wellerix.nav.utils.NavUtils;
import com.wellerix.nav.utils.SecurityUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceManager extends AbstractNavInfraEventListener {
  private static final Logger LOG = LoggerFactory.getLogger(SourceManager.class);
  public static final String HMS_DB_HOST_CONFIG = "hive_metastore_database_host";
  public static final String HMS_DB_NAME_CONFIG = "hive_metastore_database_name";
  public static final String HMS_DB_PORT_CONFIG = "hive_metastore_database_port";
  public static final String HMS_DB_USER_CONFIG = "hive_metastore_database_user";
  private static final String HIVE_SERVICE_NAME = "hive_service";
  private static final String CLUSTER_SOURCE_NAME = "CLUSTER";
  private final ElementManagerFactory emf;
  private final RelationManagerFactory rmf;
  private final TransactionFactory tf;
  /**
   * Only IMPALA and SPARK sources get their extract iteration advanced on create and on
   * fetch-and-update.
   */
  private final Collection<SourceType> pushSourceTypesToUpdate =
      Sets.immutableEnumSet(SourceType.IMPALA, SourceType.SPARK);
  private final SequenceGenerator sequenceGenerator;
  private final PushExtractorIterationGenerator pushExtractorIterationGenerator;
  private final SourceIdGeneratorFactory sourceIdGeneratorFactory;
  private final CdhExecutorFactory executorFactory;
  private final NavOptions options;
  private final ClusterIdGenerator clusterIdGenerator;
  private EntityCache<Source> permanentSourceCache;
  private EntityCache<Source> transientSourceCache;
  // HMS UUID Cache with LRU eviction strategy. We expect hms service url not to
  // change for service instance and hence don't need to invalidate the entries
  // before expiration.
  private Map<String, String> hmsUUIDCache = NavUtils.createLruCache(12);
  private ClusterManager clusterManager;

  private ExecEnvironment execEnvironment;

  /**
   * Main interface to work with sources, clusters and cluster templates.
   *
   * For testing purposes, you can create a new instance with @VisibleForTesting constructor.
   *
   * Methods are not thread safe. Also they may throw exceptions instead of declaring them.
   */
  public SourceManager(ElementManagerFactory emf, RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator,
      PushExtractorIterationGenerator pushExtractorIterationGenerator,
      SourceIdGeneratorFactory sourceIdGeneratorFactory,
      CdhExecutorFactory executorFactory, NavOptions options,
      ClusterIdGenerator clusterIdGenerator,
      ClusterManager clusterManager) {
    this(emf, rmf, sequenceGenerator, pushExtractorIterationGenerator,
        sourceIdGeneratorFactory, executorFactory, options, clusterIdGenerator,
        clusterManager,
        ExecEnvironment.PROD);
  }

  public SourceManager(ElementManagerFactory emf, RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator,
      PushExtractorIterationGenerator pushExtractorIterationGenerator,
      SourceIdGeneratorFactory sourceIdGeneratorFactory,
      CdhExecutorFactory executorFactory, NavOptions options,
      ClusterIdGenerator clusterIdGenerator,
      ClusterManager clusterManager,
      ExecEnvironment execEnv) {
    this(emf, rmf, sequenceGenerator, pushExtractorIterationGenerator,
        // permanent cache has 100 items without a time limit.
        new EntityCache<>(emf, 100),
        // transient cache contains sources and hms sources that the user is interacting with.
        new EntityCache<>(emf, 1000, 60),
        sourceIdGeneratorFactory,
        executorFactory,
        options, clusterIdGenerator, clusterManager,
        execEnv);
  }

  @VisibleForTesting
  public ElementManagerFactory getEmf() {
    return emf;
  }

  @VisibleForTesting
  public RelationManagerFactory getRmf() {
    return rmf;
  }

  @VisibleForTesting
  public SequenceGenerator getSequenceGenerator() {
    return sequenceGenerator;
  }

  @VisibleForTesting
  public ClusterIdGenerator getClusterIdGenerator() {
    return clusterIdGenerator;
  }

  @VisibleForTesting
  public SourceManager(ElementManagerFactory emf, RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator,
      PushExtractorIterationGenerator pushExtractorIterationGenerator,
      EntityCache<Source> permanentSourceCache,
      EntityCache<Source> transientSourceCache,
      SourceIdGeneratorFactory sourceIdGeneratorFactory,
      CdhExecutorFactory executorFactory,
      NavOptions options,
      ClusterIdGenerator clusterIdGenerator,
      ClusterManager clusterManager,
      ExecEnvironment execEnvironment) {
    // The listener is registered at the FINAL level.
    super(NavInfraEventListener.Level.FINAL);
    // A null environment falls back to PROD, so UUID fetching through executors stays enabled by
    // default.
    this.execEnvironment = (execEnvironment == null) ? ExecEnvironment.PROD : execEnvironment;
    this.emf = emf;
    this.rmf = rmf;
    this.tf = new TransactionFactory(emf, rmf);
    this.pushExtractorIterationGenerator = pushExtractorIterationGenerator;
    this.sequenceGenerator = sequenceGenerator;
    this.permanentSourceCache = permanentSourceCache;
    this.transientSourceCache = transientSourceCache;
    this.sourceIdGeneratorFactory = sourceIdGeneratorFactory;
    this.executorFactory = executorFactory;
    this.options = options;
    this.clusterIdGenerator = clusterIdGenerator;
    this.clusterManager = clusterManager;
  }

  /**
   * Creates a permanent source if it doesn't exist yet.
   *
   * If source already exists, its returned withoud changes.
   * If source is HIVE, a corresponding HMSSource is also created.
   * SourceExtractIteration is increased for newly created push sources.
   *
   * Creates a transaction that's committed or rolled back.
   *
   * @param service from extracted sources
   * @return the new or previously existing source
   */
  public Source createIfAbsentPermanentSource(ApiService service, CmApiClient client, ApiCluster cluster) {
    Transaction transaction = tf.createTransaction();

    try {
      transaction.begin();

      String clusterName = service.getClusterRef().getClusterName();
      String serviceName = service.getName();
      String sourceUrl = null;
      String serviceDisplayName = service.getDisplayName();
      SourceType sourceType = ExtractorUtils.getSourceType(service.getType());
      String sourceId = getSourceIdentity(service, cluster);

      Source source = findOrCreateSourceInternal(sourceId, clusterName,
          serviceName, serviceDisplayName, sourceType, sourceUrl,
          permanentSourceCache, transaction);

      // If the source is HIVE, then create the corresponding HMSSource, if needed.
      if (SourceType.HIVE.equals(source.getSourceType())) {
        DbUrl rdsDbUrl = getDbUrl(client, service);
        Optional<String> hmsSourceIdentity = getHmsSourceIdentity(client, cluster, service, transaction.getEm());
        if (hmsSourceIdentity.isPresent()) {
          createHmsSourceIfNeeded(hmsSourceIdentity.get(), clusterName, serviceName, sourceUrl,
              SourceType.HIVE, serviceDisplayName, rdsDbUrl, permanentSourceCache, transaction, source);
        }
      }

      // The cache is only updated after the commit succeeds. If anything fails, the rollback
      // leaves the cache without the new source, so a retry creates it again instead of returning
      // an unsaved object.
      transaction.softCommit();
      permanentSourceCache.put(source.getIdentity(), source);
      return source;
    } catch (Throwable ex) {   // NOSONAR
      NavUtils.rollbackQuietly(transaction);
      throw Throwables.propagate(ex);
    } finally {
      IOUtils.closeQuietly(transaction);
    }
  }

  /**
   * Creates a transient source if it doesn't exist yet.
   *
   * If source already exists, only its url is updated when it differs.
   * If the service has a service template, a corresponding HMSSource is also created.
   * SourceExtractIteration is increased for newly created push sources.
   *
   * @param service from abstracted sources
   * @return the new or previously existing source
   */
  public Source createIfAbsentTransientSource(Service service, String clusterName, SourceType sourceType) {
    Transaction transaction = tf.createTransaction();

    try {
      transaction.begin();

      Source source = findOrCreateSourceInternal(service.getCdxId(), clusterName,
          service.getName(), service.getDisplayName(), sourceType, service.getServiceUrl(),
          transientSourceCache, transaction);

      // The URL is only overwritten with a non-empty value that differs from the stored one. An
      // empty or null service URL never clears an existing URL.
      if (StringUtils.isNotEmpty(service.getServiceUrl()) && !StringUtils.equals(service.getServiceUrl(), source.getSourceUrl())) {
        source.setSourceUrl(service.getServiceUrl());
        transaction.add(source, true);
      }

      final Service serviceTemplate = service.getServiceTemplate();
      // Only services with a template get an HMS source. Its identity is the template's CDX id
      // rather than one derived from database settings.
      if (serviceTemplate != null) {
        DbUrl dbUrl = new DbUrl(serviceTemplate.getHmsDbHost(),
            serviceTemplate.getHmsDbName(), serviceTemplate.getHmsDbPort(), serviceTemplate.getHmsDbUser());
        String hmsSourceIdentity = serviceTemplate.getCdxId();

        createHmsSourceIfNeeded(hmsSourceIdentity, clusterName, serviceTemplate.getName(), serviceTemplate.getServiceUrl(),
            SourceType.HIVE, serviceTemplate.getDisplayName(), dbUrl, transientSourceCache, transaction, source);
      }

      transaction.softCommit();

      transientSourceCache.put(source.getIdentity(), source);
      return source;
    } catch (Exception ex) {
      NavUtils.rollbackQuietly(transaction);
      throw Throwables.propagate(ex);
    } finally {
      IOUtils.closeQuietly(transaction);
    }
  }

  /**
   * Create a permanent global source (if absent).
   *
   * @param serviceName
   * @param sourceUrl
   * @return the global source
   */
  public Source createIfAbsentGlobalSource(String serviceName, String sourceUrl, SourceType sourceType,
                                           String serviceDisplayName) {
    Transaction transaction = tf.createTransaction();

    try {
      transaction.begin();

      // Global identities depend on the service name only, so the source is created with no
      // cluster name.
      String sourceId =
          getSourceIdGenerator().generateGlobalSourceIdentity(serviceName);
      Source source = findOrCreateSourceInternal(
          sourceId, null, serviceName, serviceDisplayName, sourceType,
          sourceUrl, permanentSourceCache, transaction);

      transaction.softCommit();

      permanentSourceCache.put(source.getIdentity(), source);
      return source;
    } catch (Exception ex) {
        NavUtils.rollbackQuietly(transaction);
        throw Throwables.propagate(ex);
    } finally {
      IOUtils.closeQuietly(transaction);
    }
  }

  /**
   * Creates Cluster Template to Source Template relation for the source template pointed by the given external service.
   * @param cluster      CM API cluster instance.
   * @param service      CM API service instance.
   * @param client       CM API client.
   * @param clusterTemplate ClusterTemplate instance
   * @param extractorRunId  Extractor run id.
   * @param rm              RelationManager instance.
   * @param em              ElementManager instance.
   * @return            Relation
   * @throws IOException
   */
  public Optional<Relation> createClusterToSourceTemplateRelation(ApiCluster cluster, ApiService service,
                                                  CmApiClient client, ClusterTemplate clusterTemplate,
                                                  String extractorRunId, RelationManager rm, ElementManager em)
                                                  throws IOException {
    SourceType sourceType = ExtractorUtils.getSourceType(service.getType());
    if (!SourceType.HIVE.equals(sourceType)) {
      return Optional.absent(); // only Hive services will have source templates.
    }

    Optional<String> hmsSourceIdentity = getHmsSourceIdentity(client, cluster, service, em);
    if (!hmsSourceIdentity.isPresent()) {
      return Optional.absent();
    }

    // This may be null when the HMS source was never cached. The internal method then returns
    // absent.
    Source hmsSource = getPermanentSourceByIdentity(hmsSourceIdentity.get());

    return createClusterToSourceTemplateRelationInternal(hmsSource, clusterTemplate, extractorRunId, rm);
  }

  /**
   * Creates Cluster Template to Source Template relation for the HMS source pointed by the given service.
   * @param service      Service template
   * @param clusterTemplate ClusterTemplate instance
   * @param extractorRunId  Extractor run id.
   * @return               Relation
   */
  public Optional<Relation> createClusterToSourceTemplateRelation(Service service,
                                                  ClusterTemplate clusterTemplate,
                                                  String extractorRunId, RelationManager rm) {
    Service serviceTemplate = service.getServiceTemplate();
    if (serviceTemplate == null) {
      return Optional.absent();
    }

    // Get the transient HMS source pointed by serviceTemplate
    Source hmsSource = getTransientSourceByIdentity(serviceTemplate.getCdxId());
    return createClusterToSourceTemplateRelationInternal(hmsSource, clusterTemplate, extractorRunId, rm);
  }

  /**
   * Update extract iteration of the given permanent source.
   * @param source
   * @param extractorRunId
   */
  public void updatePermanentSourceExtractIteration(Source source, String extractorRunId) {
    updateExtractIterationInternal(source, permanentSourceCache, extractorRunId);
  }

  /**
   * Update extract iteration of the given source.
   * @param source
   * @param extractorRunId
   */
  public void updateTransientSourceExtractorIteration(Source source, String extractorRunId) {
    updateExtractIterationInternal(source, transientSourceCache, extractorRunId);
  }

  /**
   * Update extract iteration of the given global source.
   * @param source
   * @param extractorRunId
   */
  public void updateGlobalSourceExtractorIteration(Source source, String extractorRunId) {
    updateExtractIterationInternal(source, permanentSourceCache, extractorRunId);
  }

  /**
   * Updates current sources in knowledge base with data previously fetched
   * from remote sources
   * @param service source to be updated
   * @param url to be set on source
   * @param cluster cluster to which source belongs
   */
  public Source fetchAndUpdatePermanentSource(ApiService service, String url, ApiCluster cluster) {
    Transaction transaction = tf.createTransaction();

    try {
      transaction.begin();

      String sourceId = getSourceIdentity(service, cluster);

      // Updating requires the source to be in the permanent cache already. Otherwise
      // IllegalStateException is thrown, since createIfAbsentPermanentSource must have run first.
      Optional<Source> sourceOptional = permanentSourceCache.get(sourceId);

      Preconditions.checkState(sourceOptional.isPresent(),
          "Source must be created before updating source");
      Source source = sourceOptional.get();
      source.setName(service.getDisplayName());
      source.setSourceUrl(url);

      // For IMPALA and SPARK sources, every fetch-and-update advances the extract iteration, in
      // addition to the advance made when the source was created.
      updatePushSourceExtractionIteration(source);
      transaction.add(source, true);
      transaction.softCommit();

      return source;
    } catch (Exception ex) {
      NavUtils.rollbackQuietly(transaction);
      // Throwables.propagate always throws, so the following return is never reached.
      Throwables.propagate(ex);
      return null;
    } finally {
      IOUtils.closeQuietly(transaction);
    }
  }

  /**
   * Updates the url of the HMS source of the service, or the service source
   * itself if no HMS source identity is available.
   *
   * @param service
   * @param cluster
   * @param client
   * @param sourceUrl
   * @return actual source
   */
  public Source fetchAndUpdatePermanentHmsSource(ApiService service, ApiCluster cluster, CmApiClient client,
      String sourceUrl) {
    Transaction transaction = tf.createTransaction();

    try {
      transaction.begin();

      getDbUrl(client, service);

      Optional<String> hmsSourceIdentity = getHmsSourceIdentity(client, cluster, service, transaction.getEm());
      if (!hmsSourceIdentity.isPresent()) {
        // Without an HMS identity, the service's own source is updated instead. That call opens
        // and commits its own transaction.
        return fetchAndUpdatePermanentSource(service, sourceUrl, cluster);
      }

      Source hmsSource = getPermanentSourceByIdentity(hmsSourceIdentity.get());
      // An unchanged URL returns without a write. The transaction is then closed in the finally
      // block without a commit.
      if (StringUtils.equals(sourceUrl, hmsSource.getSourceUrl())) {
        return hmsSource;
      }

      hmsSource.setSourceUrl(sourceUrl);

      transaction.add(hmsSource, true);
      transaction.softCommit();

      return hmsSource;
    } catch (Throwable ex) {   // NOSONAR
      NavUtils.rollbackQuietly(transaction);
      // Throwables.propagate always throws, so the following return is never reached.
      Throwables.propagate(ex);
      return null;
    } finally {
      IOUtils.closeQuietly(transaction);
    }
  }

  /**
   * Gets source for the specified cluster with the specified url. Returns an
   * absent value if such source doesn't exist.
   *
   * A cluster might have multiple varied sources with similar urls and a unique
   * constraint on the user facing URL is not enforced. For instance, one could
   * have several HMS sources with the same URL.
   *
   * The main use case for this method is fetching a source given a user facing
   * URL.
   *
   * @param clusterId identity of the cluster containing the source
   * @param sourceUrl url of the source to be fetched
   * @param sourceType type of the source to be fetched
   * @return the source if present; otherwise, absent.
   */
  public Optional<Source> getSourceWithUrl(String clusterId, String sourceUrl,
                                           SourceType sourceType) {
    Preconditions.checkNotNull(sourceUrl);
    Preconditions.checkNotNull(clusterId);
    // Global sources have no cluster, so they can never be found through a cluster relation.
    Preconditions.checkArgument(!sourceType.isGlobal(), "Cannot fetch global sources using this method.");

    Collection<Source> sources = getSourcesForCluster(clusterId, sourceType);

    // The sources come from a hash set, so if several share the URL, which one is returned is
    // unspecified.
    for (Source source : sources) {
      if (sourceUrl.equals(source.getSourceUrl())) {
        return Optional.of(source);
      }
    }
    return Optional.absent();
  }

  /**
   * Gets source for the specified cluster with the specified url. Returns an
   * absent value if such source doesn't exist.
   *
   * Refer to {@link #getSourceWithUrl(String, String, SourceType)} for details
   * about the behavior of this method.
   *
   * @param cluster cluster containing the source
   * @param sourceUrl url of the source to be fetched
   * @param sourceType type of the source to be fetched
   * @return the source if present; otherwise, absent.
   *
   */
  public Optional<Source> getSourceWithUrl(ApiCluster cluster, String sourceUrl, SourceType sourceType) {
    final String clusterId = clusterIdGenerator.generateClusterInstanceIdentity(cluster);
    return getSourceWithUrl(clusterId, sourceUrl, sourceType);
  }

  /**
   * Gets source for the specified cluster with the specified url. Returns an
   * absent value if such source doesn't exist.
   *
   * Refer to {@link #getSourceWithUrl(String, String, SourceType)} for details
   * about the behavior of this method.
   *
   * @param clusterId id of the cluster containing the source
   * @param sourceUrl url of the source to be fetched
   * @param sourceType type of the source to be fetched
   * @return the source if present; otherwise, absent.
   *
   */
  public Optional<Source> getSourceWithUrl(Long clusterId, String sourceUrl, SourceType sourceType) {
    Preconditions.checkArgument(!sourceType.isGlobal(), "Cannot fetch global sources using this method.");
    Preconditions.checkNotNull(sourceUrl);
    Preconditions.checkNotNull(clusterId);
    Collection<Source> sources = getSourcesForCluster(clusterId, sourceType);

    // Same rule as the String overload: the first match in hash-set order is returned.
    for (final Source source : sources) {
      if (sourceUrl.equals(source.getSourceUrl())) {
        return Optional.of(source);
      }
    }
    return Optional.absent();
  }

  /**
   * Gets a source associated with the cluster containing the supplied siblingSource. If such source doesn't exist it
   * returns absent.
   *
   * @param siblingSource a sibling source of the source to be fetched
   * @param sourceUrl url of the source to be fetched
   * @param sourceType type of the source to be fetched
   * @return the source if present; otherwise, absent.
   */
  public Optional<Source> getSourceWithUrl(Source siblingSource, String sourceUrl, SourceType sourceType) {
    // Templates are rejected because they are not reached through a cluster parent-child relation
    // in the same way.
    Preconditions.checkArgument(BooleanUtils.isNotTrue(siblingSource.isSourceTemplate()));
    Preconditions.checkArgument(!sourceType.isGlobal(), "Cannot fetch global sources using this method.");

    // We are relying on the fact that clusters do not change after extraction - and once a service is created, we will
    // be able to get its cluster its id from the parent/child PC relation where the endpoint1 id is the cluster id.
    // If we support integration of sources from different clusters in the front end, this may need to change.
    Iterable<? extends Relation> relations = getClusterSourcePCRelations(siblingSource);
    // Without a cluster relation the lookup falls back to URL, type and cluster name. More than
    // one match makes getOnlyElement throw IllegalArgumentException.
    if (Iterables.isEmpty(relations)) {
      // Without a cluster relation, query for entities with the url in the sibling's cluster instead.
      try (ElementManager em = emf.createElementManager()) {
        EntitiesQuery q = SolrQueryBuilder.fromEntities();
        Filter filter = q.sourceUrl.eq(sourceUrl)
            .and(q.sourceType.eq(sourceType).and(q.clusterName.eq(siblingSource.getClusterName())));
        Iterable<? extends Entity> entities = em.query(filter);
        if (Iterables.isEmpty(entities)) {
          return Optional.absent();
        } else {
          return Optional.of((Source) Iterables.getOnlyElement(entities));
        }
      }
    } else {
      // A source with several cluster parent-child relations makes getOnlyElement throw
      // IllegalArgumentException. Exactly one relation is expected.
      final Long clusterId = Iterables.getOnlyElement(relations).
          getEndPointId(Relation.RelationshipRole.PARENT);
      return getSourceWithUrl(clusterId, sourceUrl, sourceType);
    }
  }

  /**
   * Returns a list of Hive sources (sources -- not HMS sources) that are likely instances of this source.
   *
   * This mapping is not unambiguous, since there can be multiple instance-of hive sources for an single hms. Use with
   * care.
   */
  public Collection<? extends Entity> getHiveSources(final Source templateSource) {
    try (ElementManager em = emf.createElementManager()) {
      try (RelationManager rm = rmf.createRelationManager()) {
        final Collection<Relation> relations = rm.getRelations(ImmutableSet.of(templateSource.getId()),
          ImmutableSet.of(Relation.RelationshipType.INSTANCE_OF), ImmutableSet.of(Relation.RelationshipRole.SOURCE),
          Collections.<String>emptyList());
        // Only the first instance-of relation is read. Its target endpoints are the Hive instances
        // returned.
        for (final Relation r : relations) {
          final Collection<Long> ids = r.getEndPointIds(Relation.RelationshipRole.TARGET);
          return em.findByLongIds(ids);
        }
      }
    }
    return Collections.emptyList();
  }

  public Optional<String> getHmsSourceIdentity(CmApiClient client, ApiCluster cluster, ApiService service, ElementManager em)
      throws IOException {
    DbUrl rdsDbUrl = getDbUrl(client, service);
    Optional<String> hmsSourceIdentity = sourceIdGeneratorFactory
        .getSourceIdGenerator().generateHMSSourceIdentity(rdsDbUrl);
    // Try getting HMS source by ID generated using UUID of HMS if HMS source
    // generated using DB creds is not found.
    if (hmsSourceIdentity.isPresent() && !em.findById(hmsSourceIdentity.get()).isPresent()) {
      HadoopConfiguration conf = client.getClientConfig(cluster, service);
      Optional<String> hmsSourceIdentityUuid = getHmsUUID(client, cluster, service, conf, options);
      if (hmsSourceIdentityUuid.isPresent()) {
        String uuidId = MD5IdGenerator.generateIdentity(hmsSourceIdentityUuid.get());
        hmsSourceIdentity = Optional.of(uuidId);
      }
    }
    return hmsSourceIdentity;
  }

  public Source getTransientSourceByIdentity(String sourceId) {
    return transientSourceCache.get(sourceId).orNull();
  }

  public Source getSource(Long sourceId) {
    try (ElementManager em = emf.createElementManager()) {
      Optional<Entity> source = em.findByLongId(sourceId);
      return (Source) source.orNull();
    }
  }

  public Source getPermanentSourceByIdentity(String sourceId) {
    return permanentSourceCache.get(sourceId).orNull();
  }

  /**
   * Returns all parent-child relations of the specified source where for each
   * such relation, the ep1 is the cluster that contains the source and the ep2
   * is the source itself.
   *
   * In other words, it returns all cluster/source relations for the
   * specified source.
   *
   * @param source source.
   *
   * @return All parent-child relations of the specified source where for each
   * such relation, the ep1 is the cluster that contains the source and the ep2
   * is the source itself
   */
  private Iterable<? extends Relation> getClusterSourcePCRelations(final Source source) {
    try (RelationManager rm = rmf.createRelationManager()) {
      RelationsQuery clusterIdQuery = SolrQueryBuilder.fromRelations();
      final Filter filter = clusterIdQuery.ep2Ids.in(source.getId())
          .and(clusterIdQuery.type.eq(Relation.RelationshipType.PARENT_CHILD))
          .and(clusterIdQuery.endpoint1SourceType.eq(SourceType.CLUSTER));
      final Iterable<? extends Relation> relations = rm.query(filter);
      return relations;
    }
  }

  /**
   *
   * @param source
   * @param sourceType
   * @return the collection of sibling sources of specified type of the specified
   * source. It skips global sources and throws exception if any is specified.
   */
  public Collection<Source> getSiblingSourcesByType(Source source, SourceType sourceType) {
    Preconditions.checkArgument(!sourceType.isGlobal(), "Cannot fetch global sources using this method.");
    // Templates are rejected because they are not reached through a cluster parent-child relation
    // in the same way.
    Preconditions.checkArgument(BooleanUtils.isNotTrue(source.isSourceTemplate()),
        "Cannot fetch siblings of hms source using this method.");

    // We are relying on the fact that clusters do not change after extraction - and once a service is created, we will
    // be able to get its cluster its id from the parent/child PC relation where the endpoint1 id is the cluster id.
    // If we support integration of sources from different clusters in the front end, this may need to change.
    Iterable<? extends Relation> relations = getClusterSourcePCRelations(source);
    if (Iterables.isEmpty(relations)) {
      return Collections.emptyList();
    }
    // A source with several cluster parent-child relations makes getOnlyElement throw
    // IllegalArgumentException here.
    final Long clusterId = Iterables.getOnlyElement(relations).
        getEndPointId(Relation.RelationshipRole.PARENT);
    return getSourcesForCluster(clusterId, sourceType);
  }

  public Collection<Source> getSourcesForCluster(Long id, SourceType sourceType) {
    try (ElementManager em = emf.createElementManager()) {
      try (RelationManager rm = rmf.createRelationManager()) {
        RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
        final Filter sourceToClusterRelations = relationsQuery.endpoint2SourceType.eq(sourceType)
            .and(relationsQuery.endpoint2Type.eq(EntityType.SOURCE))
            .and(relationsQuery.ep1Ids.in(id))
            .and(relationsQuery.type.eq(Relation.RelationshipType.PARENT_CHILD));
        final Iterable<? extends Relation> relations = rm.query(sourceToClusterRelations);

        Collection<Long> sourceIds = Sets.newHashSet();
        for (final Relation relation : relations) {
          sourceIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.CHILD));
        }
        // remove templates
        Collection<Source> sources = Sets.newHashSet();
        // NOTE: Could be slow, measure.
        for (final Source source : em.<Source>findByLongIds(sourceIds)) {
          // isNotTrue treats a null template flag as "not a template", so such sources are kept.
          if (BooleanUtils.isNotTrue(source.isSourceTemplate())) {
            sources.add(source);
          }
        }
        return sources;
      }
    }
  }

  /**
   * Fetches all the sources of the given type associated with the specified cluster.
   *
   * @param clusterIdentity cluster id
   * @param sourceType type of the sources to be fetched from
   * the the specified cluster
   * @return all sources of the specified type associated with the
   * specified cluster
   *
   * @see {@link #getSourceWithUrl(String, String, SourceType)} for details about
   * the behavior of the method.
   */
  public Collection<Source> getSourcesForCluster(String clusterIdentity, SourceType sourceType) {
    try (ElementManager em = emf.createElementManager()) {
      final Optional<Entity> cluster = em.findById(clusterIdentity);
      // An unknown cluster identity throws IllegalStateException rather than returning an empty
      // collection.
      Preconditions.checkState(cluster.isPresent());
      final Long id = cluster.get().getId();
      return getSourcesForCluster(id, sourceType);
    }
  }

  /**
   * Gets the template equivalent of the specified source.
   *
   * @param instance source instance
   *
   * @return template equivalent of the specified source instance.
   *
   * @see {@link #createSourceInstanceOfRelation(Source, Source)} for more
   * details about source templates.
   */
  public Optional<Source> getTemplate(final Source instance) {
    final Optional<Long> templateId = getTemplateId(instance);
    if (!templateId.isPresent()) {
      return Optional.absent();
    }
    final Source template = getSource(templateId.get());
    return Optional.fromNullable(template);
  }

  /**
   * Fetches the identities of all clusters that are the parents of the specified source.
   *
   * @param sourceId source id
   * @return Identities of all the clusters that are parents of the specified source.
   */
  public Collection<String> getClusterIdentitiesBySourceId(Long sourceId) {
    try (ElementManager em = emf.createElementManager()) {
      try (RelationManager rm = rmf.createRelationManager()) {
        Collection<Long> clusterIds = Sets.newHashSet();
        final RelationsQuery q = SolrQueryBuilder.fromRelations();
        final Filter filter = q.ep2Ids.eq(sourceId).and(q.type.eq(Relation.RelationshipType.PARENT_CHILD)).
            and(q.endpoint1SourceType.eq(SourceType.CLUSTER));
        final Iterable<? extends Relation> relations = rm.query(filter);
        for (final Relation relation : relations) {
          clusterIds.addAll(relation.getEndPointIds(Relation.RelationshipRole.PARENT));
        }
        final Set<? extends Entity> clusters = em.findByLongIds(clusterIds);
        Set<String> clusterIdentities = Sets.newHashSet();
        for (Entity cluster : clusters) {
          clusterIdentities.add(cluster.getIdentity());
        }
        return clusterIdentities;
      }
    }
  }

  public SourceIdGenerator getSourceIdGenerator() {
    return sourceIdGeneratorFactory.getSourceIdGenerator();
  }

  @VisibleForTesting
  Source findOrCreateSourceInternal(
      String sourceId,
      String clusterName,
      String serviceName,
      String serviceDisplayName,
      SourceType sourceType,
      String sourceUrl,
      EntityCache<Source> sourceCache,
      Transaction transaction) {

    // A cache miss is treated as "does not exist": a fresh source with a new element id from the
    // sequence generator is built.
    Optional<Source> sourceOptional = sourceCache.get(sourceId);

    if (!sourceOptional.isPresent()) {
      // Creating a new source...
      Source source = createSource(sourceId, clusterName,
          serviceName, sourceUrl, sourceType, serviceDisplayName);
      // A new source is only added to the transaction, not to the cache. Each caller puts it in
      // the cache once its commit succeeds. The second argument is false for newly created
      // elements and true for ones that already exist.
      transaction.add(source, false);
      sourceOptional = Optional.of(source);
    }
    return sourceOptional.get();
  }

  /**
   * Update extract iteration for the given source.
   *
   * This doesn't update the extract iteration of any other sources!
   *
   * @param source
   * @param sourceCache
   * @param extractorRunId
   */
  @VisibleForTesting
  public void updateExtractIterationInternal(Source source,
      EntityCache<Source> sourceCache, String extractorRunId) {
    Transaction transaction = tf.createTransaction();

    try {
      transaction.begin();
      Long extractorRunIteration = Util.getExtractorRunIteration(extractorRunId);
      source.setSourceExtractIteration(extractorRunIteration);
      // The cached properties are merged after the iteration is set, so the new iteration is kept
      // while the cached property values are carried over.
      updateSourceProperties(source, sourceCache);
      transaction.add(source, true);
      transaction.softCommit();
      sourceCache.put(source.getIdentity(), source);
    } catch (Exception ex) {
      NavUtils.rollbackQuietly(transaction);
      // Throwables.propagate rethrows, so a failed update reaches the caller after the rollback.
      // The cache is not updated in that case.
      Throwables.propagate(ex);
    } finally {
      IOUtils.closeQuietly(transaction);
    }
  }


  Optional<Relation> createClusterToSourceTemplateRelationInternal(Source sourceTemplate, ClusterTemplate clusterTemplate,
                                                                   String extractorRunId, RelationManager rm) {
    // A null cluster template throws IllegalArgumentException before the source template is
    // examined.
    Preconditions.checkArgument(clusterTemplate != null, "Unable to find cluster template.");
    // A null template yields absent. That happens when the HMS or transient source is not in its
    // cache.
    if (sourceTemplate != null) {
      // The existence check prevents a second parent-child relation between the same cluster
      // template and source template.
      if (!isRelationPresent(clusterTemplate.getId(), sourceTemplate.getId(), Relation.RelationshipType.PARENT_CHILD, rm)) {
        // The relation is only built, not added to any transaction. The caller must persist it
        // with the given RelationManager's work.
        return Optional.of(createSourceTemplateToClusterTemplateRelation(clusterTemplate, sourceTemplate, extractorRunId));
      }
    }
    return Optional.absent();
  }

  @VisibleForTesting
  Source createSource(String sourceId, String clusterName,
      String serviceName, String sourceUrl, SourceType sourceType, String serviceDisplayName) {

    Source source = new Source(sourceId,
        sequenceGenerator.getNextElementId(), clusterName,
        serviceName,
        sourceUrl,
        sourceType);
    source.setName(serviceDisplayName);
    updatePushSourceExtractionIteration(source);
    return source;
  }


  void createHmsSourceIfNeeded(String hmsSourceIdentity, String clusterName, String serviceName, String sourceUrl,
                                SourceType sourceType, String serviceDisplayName, DbUrl dbUrl,
                               EntityCache<Source> sourceCache, Transaction transaction, Source hiveSource) {
    /* Create HMS source if not found */
    try (RelationManager rm = rmf.createRelationManager()){
      Optional<Source> hmsSource = sourceCache.get(hmsSourceIdentity);
      if (!hmsSource.isPresent()) {
        hmsSource = Optional.of(createSource(hmsSourceIdentity, clusterName, serviceName, sourceUrl,
            sourceType, serviceDisplayName));
        // The HMS source is flagged as a template and stores the metastore database settings.
        // Later lookups skip such sources as instances.
        hmsSource.get().setSourceTemplate(true);
        hmsSource.get().setHmsDbHost(dbUrl.getDbHost());
        hmsSource.get().setHmsDbName(dbUrl.getDbName());
        hmsSource.get().setHmsDbPort(dbUrl.getDbPort());
        hmsSource.get().setHmsDbUser(dbUrl.getDbUser());
        transaction.add(hmsSource.get(), false);
      }

      /* Create instance of relation from hive source to hms source if not found */
      if (!isRelationPresent(hmsSource.get().getId(), hiveSource.getId(),
          Relation.RelationshipType.INSTANCE_OF, rm)) {
        // If there is an existing instance of relation to a different template, we need to remove it.
        Collection<Relation> existingRelations = getInstanceOfRelationsForTarget(hiveSource.getId(), rm);
        // Any instance-of relation that still targets this Hive source is deleted before the new
        // one is added. This keeps the Hive source pointing at no more than one template, which
        // getTemplateId relies on.
        if (!existingRelations.isEmpty()) {
          transaction.deleteRelations(existingRelations);
        }
        final Relation sourceRelation = createSourceInstanceOfRelation(hiveSource, hmsSource.get());
        transaction.add(sourceRelation, false);
      }
    }
  }

  /**
   * Create relation from a source instance to a source template under the
   * assumption that extraction never changes the direction of this relation
   * (ie. you never set the template as the instance and/or the instance as
   * template).
   *
   * Params are sources instead of ID to make sure input is properly validated.
   *
   */
  @VisibleForTesting
  public Relation createSourceInstanceOfRelation(final Source instance, final Source template) {
    InstanceOfRelation.Builder<?> instanceOfBuilder = InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .instanceId(instance.getId())
        .instanceType(instance.getType())
        .sourceType(instance.getSourceType())
        .templateId(template.getId())
        .templateType(template.getType())
        .extractorRunId(UtilityIdGenerator.generateCurrentExtractorRunId(instance));

    return instanceOfBuilder.build();
  }

  /**
   * Create a cluster to source relation
   */
  public Relation createSourceToClusterRelation(ClusterInstance cluster, Source source, String extractorRunId) {
    ParentChildRelation.Builder<?> parentChildBuilder = ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .childId(source.getId())
        .childType(source.getType())
        .childSourceType(source.getSourceType())
        .parentId(cluster.getId())
        .parentType(cluster.getType())
        .parentSourceType(cluster.getSourceType())
        .extractorRunId(extractorRunId);

    return parentChildBuilder.build();
  }

  /**
   * Creates Relation from SourceTemplate to ClusterTemplate.
   * @param clusterTemplate ClusterTemplate instance to which the relation needs to be created from the sourceTemplate
   * @param sourceTemplate  SourceTemplate instance which establishes the relation with ClusterTemplate instance.
   * @param extractorRunId Extractor run id.
   * @return               Instance of the relation object.
   */
  public Relation createSourceTemplateToClusterTemplateRelation(ClusterTemplate clusterTemplate,
                                Source sourceTemplate, String extractorRunId) {
    ParentChildRelation.Builder<?> parentChildBuilder = ParentChildRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .childId(sourceTemplate.getId())
        .childType(sourceTemplate.getType())
        .childSourceType(sourceTemplate.getSourceType())
        .parentId(clusterTemplate.getId())
        .parentType(clusterTemplate.getType())
        .parentSourceType(clusterTemplate.getSourceType())
        .extractorRunId(extractorRunId);

    LOG.info("Created relation from Cluster template {} to Source Template {} for extractor run id {}.", clusterTemplate.getId(), sourceTemplate, extractorRunId);
    return parentChildBuilder.build();
  }

  @VisibleForTesting
  public void resetSourceCache() {
    // These sizes must match the ones the production constructor uses, or tests run with different
    // eviction from production.
    permanentSourceCache = new EntityCache<>(emf, 100);
    transientSourceCache = new EntityCache<>(emf, 1000, 60);
  }

  private Optional<Long> getTemplateId(final Source instance) {
    try (RelationManager rm = rmf.createRelationManager()) {
      final Collection<Relation> relations = rm.getRelations(ImmutableSet.of(instance.getId()),
          ImmutableSet.of(Relation.RelationshipType.INSTANCE_OF), ImmutableSet.of(Relation.RelationshipRole.TARGET),
          Collections.<String>emptyList());
      // Only the first relation is used. Its source endpoint set may hold at most one template id,
      // or IllegalArgumentException is thrown. An empty set yields absent.
      for (final Relation r : relations) {
        final Collection<Long> ids = r.getEndPointIds(Relation.RelationshipRole.SOURCE);
        Preconditions.checkArgument(ids.size() <= 1);
        return Optional.fromNullable(Iterables.getLast(ids, null));
      }
    }
    return Optional.absent();
  }

  /**
   * Updates the properties of passed source with the previous set of source properties
   * held in the given cache, so that they are not cleared from the source.
   *
   * @param source
   */
  private void updateSourceProperties(Source source, EntityCache<Source> sourceCache) {
    try {
      Optional<Source> prevSource = sourceCache.get(source.getIdentity());
      // The source must already be in the given cache, or this throws IllegalStateException. The
      // extract-iteration update therefore fails for a source that was never created through this
      // manager's cache.
      Preconditions.checkState(prevSource.isPresent());
      final Map<String, String> prevProperties = prevSource.get().getProperties();
      if (prevProperties != null) {
        if (source.getProperties() != null) {
          // Previous properties are merged over the current ones, so on a shared key the cached
          // value wins. Current {a=1} and previous {a=0, b=2} give {a=0, b=2}.
          source.getProperties().putAll(prevProperties);
        } else {
          source.setProperties(prevProperties);
        }
      }
    } catch (Exception ex) {
      throw Throwables.propagate(ex);
    }
  }

  private boolean updatePushSourceExtractionIteration(Source source) {
    if (pushSourceTypesToUpdate.contains(source.getSourceType())) {
      Long currentIteration = source.getSourceExtractIteration();
      if (currentIteration == null) {
        source.setSourceExtractIteration(1L);
      } else {
        // Push sources advance by the generator's iteration count, not by one: a source at
        // iteration 5 with a count of 3 moves to 8. A source with no iteration yet starts at 1.
        source.setSourceExtractIteration(currentIteration +
            pushExtractorIterationGenerator.getIterationCount());
      }
      return true;
    } else {
      return false;
    }
  }

  private String getSourceIdentity(ApiService service, ApiCluster cluster) {
    final String serviceName = service.getName();
    // The identity depends on the cluster and the service name only. Renaming a service therefore
    // yields a different source.
    return getSourceIdGenerator().generateSourceIdentity(cluster, serviceName);
  }

  @VisibleForTesting
  public boolean isRelationPresent(Long ep1Id, Long ep2Id, Relation.RelationshipType relationshipType, RelationManager rm) {
    RelationsQuery q = SolrQueryBuilder.fromRelations();

    // ep1 is the parent or template end and ep2 the child or instance end, matching how the
    // callers pass the ids.
    final Filter filter = q.ep1Ids.in(ep1Id).and(q.ep2Ids.in(ep2Id))
        .and(q.type.eq(relationshipType));

    final Iterable<? extends Relation> relations = rm.query(filter);
    return !Iterables.isEmpty(relations);
  }

  @VisibleForTesting
  public Collection<Relation> getInstanceOfRelationsForTarget(Long targetId, RelationManager rm) {
    // This reads relations in which the given id plays the target role, which is the instance side
    // of instance-of relations.
    return rm.getRelations(Collections.singleton(targetId),
        Sets.newHashSet(Relation.RelationshipType.INSTANCE_OF),
        Sets.newHashSet(Relation.RelationshipRole.TARGET), null);
  }


  /**
   * Fetches the database properties corresponding to the provided HMS service instance.
   * @param client CM API client.
   * @param service CM API service.
   * @return DbUrl instance containing DB credentials.
   */
  @VisibleForTesting
  public DbUrl getDbUrl(CmApiClient client, ApiService service) {
    return new DbUrl(
      client.getServiceConfig(service, HMS_DB_HOST_CONFIG),
      client.getServiceConfig(service, HMS_DB_NAME_CONFIG),
      client.getServiceConfig(service, HMS_DB_PORT_CONFIG),
      client.getServiceConfig(service, HMS_DB_USER_CONFIG)
    );
  }

  @VisibleForTesting
  public void unInitialize() {
    permanentSourceCache.invalidateAll();
    transientSourceCache.invalidateAll();
  }

  /**
   * Fetches all sources of given types
   * @return all sources of given types
   */
  public Iterable<Source> getSources(Set<SourceType> sourceTypes) {
    final List<Source> sources = new ArrayList<>();
    try (ElementManager em = emf.createElementManager()) {
      final Iterable<Source> allSources = em.getSources();
      for (final Source s : allSources) {
        if (sourceTypes.contains(s.getSourceType())) {
          sources.add(s);
        }
      }
    }
    return sources;
  }



  /**
   * Fetches all on prem sources of given types
   * @return all on prem sources of given types
   */
  public Collection<Source> getOnPremSources(Collection<SourceType> sourceTypes) {
    final Collection<Source> allSources = getOnPremSources();
    final List<Source> sources = new ArrayList<>();
    for (final Source s : allSources) {
      if (sourceTypes.contains(s.getSourceType())) {
        sources.add(s);
      }
    }
    return sources;
  }

  /**
   * Fethches all on prem sources of given type.
   * @return
   */
  public Collection<Source> getOnPremSources(SourceType sourceType){
    return getOnPremSources(Lists.newArrayList(sourceType));
  }

  /**
   * Fetches the HMS source associated with the cluster of the given source and with the provided url. if the
   * hiveSource is not attached to a HMS source then the provided hiveSource is returned.
   * @param source Source whose sibling Hive sources are searched.
   * @param urls (Hive Metastore, WebHDFS endpoint) urls.
   * @return
   */
  public Optional<Source> getHmsOrHiveSourceFromUrl(Source source, List<String> urls) {
    Collection<Source> sources = getSiblingSourcesByType(source, SourceType.HIVE);
    for (Source hiveSource:sources) {
      String url = hiveSource.getSourceUrl();
      // The first sibling Hive source whose URL is in the list decides the result. Its template is
      // preferred, and the Hive source itself is the fallback.
      if (urls.contains(url)) {
        Optional<Source> hmsSource = getTemplate(hiveSource);
        return hmsSource.isPresent() ? hmsSource : Optional.fromNullable(hiveSource);
      }
    }
    return Optional.absent();
  }

  /**
   * Get the Hive or HMS source from hive_service name.
   * @param service
   * @return
   */
  public Optional<Source> getHmsOrHiveSourceFromServiceName(ApiCluster cluster, ApiService service, CmApiClient client) {
    Optional<String> hiveServiceName = Optional.fromNullable(client.getServiceConfig(service, HIVE_SERVICE_NAME));
    // A missing hive_service setting throws IllegalStateException with the service name in the
    // message.
    Preconditions.checkState(hiveServiceName.isPresent(), String.format("Unable to locate Hive service name for %s " +
                                                                        "service.", service.getName()));
    String hiveIdentity =  getSourceIdGenerator().generateSourceIdentity(cluster, hiveServiceName.get());
    Source hiveSource = getPermanentSourceByIdentity(hiveIdentity);
    if (hiveSource == null) {
      return Optional.absent();
    }
    Optional<Source> hmsSource = getTemplate(hiveSource);
    // The template is returned when the Hive source has one; otherwise the Hive source itself is
    // returned.
    return hmsSource.isPresent() ? hmsSource : Optional.fromNullable(hiveSource);
  }

  /**
   * Traverse top down along the on prem cluster -> source /source template and collect only on prem sources and
   * source templates. Returns all sources if there are no on prem clusters.
   *
   * @return
   */
  public Collection<Source> getOnPremSources() {
    Collection<Source> sources = Sets.newHashSet();

    try (ElementManager em = emf.createElementManager()){
      try (RelationManager rm = rmf.createRelationManager()) {
        Collection<Long> onpremClusterInstanceIds = clusterManager.getOnPremClusterInstanceIds();

        // With no on-prem cluster instances, every stored source is returned, templates included.
        if (onpremClusterInstanceIds.isEmpty()) {
          final Iterable<Source> allSources = em.getSources();
          for (Source source: allSources) {
            sources.add(source);
          }
        } else {
          RelationsQuery rq = SolrQueryBuilder.fromRelations();
          final Filter filter = rq.ep1Ids.in(onpremClusterInstanceIds)
                  .and(rq.type.eq(Relation.RelationshipType.PARENT_CHILD));
          final Iterable<? extends Relation> sourceRelations = rm.query(filter);
          for (Relation sourceRelation : sourceRelations) {
            // Each child endpoint is loaded with its own element manager through getSource.
            for (Long sourceId: sourceRelation.getEndPointIds(Relation.RelationshipRole.CHILD)) {
              Source source = getSource(sourceId);
              sources.add(source);
              // Add source template if the source is a hive source.
              if(source.getSourceType() == SourceType.HIVE) {
                Optional<Source> hmsSource = getTemplate(source);
                if (hmsSource.isPresent()) {
                  sources.add(hmsSource.get());
                }
              }
            }
          }
        }
      }
    }
    return sources;
  }

  /**
   * Get the on prem sources corresponding to the given cluster name.
   * @param clusterName
   * @return the collection of the on-prem sources of the cluster.
   */
  public Collection<Source> getOnPremSourcesForClusterName(String clusterName) {
    Collection<Source> allOnPremSources = getOnPremSources();
    // The collection is sized for the case where every on-prem source belongs to the cluster.
    Collection<Source> sources = Sets.newHashSetWithExpectedSize(allOnPremSources.size());
    for (Source source : allOnPremSources) {
      if (clusterName.equals(source.getClusterName())) {
        sources.add(source);
      }
    }
    return sources;
  }

  /**
   * Get the on prem sources of the given type corresponding to the given cluster name.
   * @param clusterName
   * @return the collection of the on-prem sources of the cluster with the given type.
   */
  public Collection<Source> getOnPremSourcesForClusterName(String clusterName, SourceType sourceType) {
    Collection<Source> allOnPremSources = getOnPremSources();
    Collection<Source> sources = Sets.newHashSetWithExpectedSize(allOnPremSources.size());
    for (Source source : allOnPremSources) {
      if (clusterName.equals(source.getClusterName()) && sourceType.equals(source.getSourceType())) {
        sources.add(source);
      }
    }
    return sources;
  }

  @Override
  public void onSolrStart() {

  }


  @Override
  public void onSolrUpgradeCompletion() {
    LOG.debug("Received on solr upgrade completion event.");
    // After a Solr upgrade both caches are dropped, so later lookups do not rely on entries cached
    // before the upgrade.
    this.unInitialize();
  }

  /**
   * Returns the cluster source.
   *
   * @return the cluster source.
   */
  public Source getClusterSource() {
    // The name is used as service name, URL and display name. Repeated calls resolve to the same
    // global identity and return the existing source.
    return createIfAbsentGlobalSource(CLUSTER_SOURCE_NAME, CLUSTER_SOURCE_NAME,
        SourceType.CLUSTER, CLUSTER_SOURCE_NAME);
  }


  @VisibleForTesting
  public Optional<String> getHmsUuidFromExecutor(CmApiClient client, ApiCluster cluster,
      ApiService service, HadoopConfiguration config, NavOptions options) {
    Optional<String> uuid = Optional.absent();
    CdhExecutor executor = null;
    try {
      final boolean isSecure = config.isSecure();
      // A keytab is fetched from the client only when the configuration is secure. Otherwise null
      // is passed.
      Pair<String, byte[]> principalAndKeyTab = SecurityUtil.getPrincipalAndKeytab(client,
          options, isSecure, service.getClusterRef().getClusterName(), service.getName(),
          (isSecure ? client.getKerberosKeytab() : null));

      executor = executorFactory.createExecutor(cluster.getFullVersion(),
          config, principalAndKeyTab.getValue0(), principalAndKeyTab.getValue1(), 1);
      LOG.info("Fetching UUID for HMS service {}", service.getName());
      HmsUUIDFetcher uuidFetcher = new HmsUUIDFetcher(config, service.getName());
      // get() blocks until the fetch task finishes. A failure inside the task surfaces here and is
      // logged and rethrown.
      executor.runTask(uuidFetcher).get();
      uuid = uuidFetcher.getUUID();
      LOG.info("Got '{}' UUID for HMS service {}.",
          uuid.isPresent() ? uuid.get() : "empty", service.getName());
    } catch (Throwable e) {   // NOSONAR Need to catch any errors.
      LOG.warn("Error when fetching UUID for HMS service: {}", service.getName(), e);
      throw Throwables.propagate(e);
    } finally {
      // The executor is disposed on both success and failure. It is only null when creation itself
      // failed.
      if (executor != null) {
        executor.dispose();
      }
    }
    return uuid;
  }

  @VisibleForTesting
  public Optional<String> getHmsUUID(CmApiClient client, ApiCluster cluster,
      ApiService service, HadoopConfiguration config, NavOptions options) {
    // The cache is keyed by the service URL, and only UUIDs that were actually found are stored.
    // An absent result is never cached, so the next call for the same URL tries the executor
    // again.
    String hmsUUID = hmsUUIDCache.get(service.getServiceUrl());
    if (hmsUUID != null) {
      return Optional.of(hmsUUID);
    }

    // Outside PROD no executor is created and the UUID is always absent. Callers then keep the
    // identity derived from the database settings.
    if (execEnvironment == ExecEnvironment.PROD) {
      Optional<String> uuid = getHmsUuidFromExecutor(client, cluster, service,
          config, options);
      if (uuid.isPresent()) {
        hmsUUIDCache.put(service.getServiceUrl(), uuid.get());
      }
      return uuid;
    } else {
      LOG.info("Skipping the extraction using CDH Executors.");
      return Optional.absent();
    }
  }

  /**
   * Fetches the UUID of HMS service.
   *
   */
  private static class HmsUUIDFetcher implements Runnable {
    private Optional<String> hmsUUID = Optional.absent();
    private MapConfiguration config;
    private String serviceName;

    public HmsUUIDFetcher(MapConfiguration config, String serviceName) {
      this.config = config;
      this.serviceName = serviceName;
    }

    @Override
    public void run() {
      // The client is created per run through the context class loader. It therefore has to be
      // visible to the thread the executor runs this on.
      final HMSClientInterface hmsClient = getHiveClient();

      // An absent UUID is not an error here; it is logged as a warning and returned as absent.
      hmsUUID = hmsClient.getUUID(config);
      if (hmsUUID.isPresent()) {
        LOG.info("Received the HMS UUID {} for the service {}.",
            hmsUUID.get(), serviceName);
      } else {
        LOG.warn("Did not receive the HMS UUID for the service {}.", serviceName);
      }
    }


    private HMSClientInterface getHiveClient() {
      // Use reflection to load HMSClient class to avoid compile time dependency.
      try {

        final Class<? extends HMSClientInterface> hmsClientClass =
            (Class<? extends HMSClientInterface>) Thread.currentThread().
                getContextClassLoader().loadClass("com.wellerix.nav.cdh.client.HMSClient");
        final Constructor<? extends HMSClientInterface> constructor = hmsClientClass.getConstructor();
        return constructor.newInstance();
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }

    public Optional<String> getUUID() {
      return hmsUUID;
    }
  }

  /**
   *
   * @param onPremClusterInstanceIds
   * @return parent-child relations from the given cluster instances to their sources
   */
  public Iterable<? extends Relation> getClusterInstanceToSourceRelations(Collection<Long> onPremClusterInstanceIds) {
    // A null or empty id collection returns an empty list before validation or any query runs.
    if(onPremClusterInstanceIds == null || Iterables.isEmpty(onPremClusterInstanceIds)) {
      LOG.info("Returning empty reations list as no onPremClusterInstanceIds are provided.");
      return Collections.emptyList();
    }
    validateClusterInstanceIds(onPremClusterInstanceIds);
    RelationsQuery relationQuery = SolrQueryBuilder.fromRelations();
    final Filter relFilter = relationQuery.type.eq(Relation.RelationshipType.PARENT_CHILD).
                                and(relationQuery.endpoint1Type.eq(EntityType.CLUSTER_INSTANCE))
                                .and(relationQuery.ep1Ids.in(onPremClusterInstanceIds))
                                .and(relationQuery.endpoint2Type.eq(EntityType.SOURCE));
    try (RelationManager rm = rmf.createRelationManager()) {
      return rm.query(relFilter);
    }
  }

  private void validateClusterInstanceIds(Collection<Long> onPremClusterInstanceIds) {
    for(Long clusterInstanceId:onPremClusterInstanceIds) {
      // Every id must be positive. Zero or a negative value throws IllegalArgumentException, and a
      // null element fails on unboxing.
      Preconditions.checkArgument(clusterInstanceId > 0,
          "Receeived invalid cluster instance Id:"+clusterInstanceId);
    }
  }
}
