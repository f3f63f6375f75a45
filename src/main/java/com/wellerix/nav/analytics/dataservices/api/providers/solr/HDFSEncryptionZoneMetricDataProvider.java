/*
 * Counts, for the "HDFSEncryptionZones" category, how many non-deleted HDFS entities lie inside an
 * encryption zone and how many lie outside. Zones are found by querying each HDFS source of a
 * cluster for entities that have an encryption-zone key name, then grouping their paths by key
 * into ZoneInformation. Each cluster's list is cached. createQueries reads the cache for one
 * cluster, or for every cluster with HDFS sources when no id is given, and joins per-source
 * clauses into two SimpleCountQuery instances.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.SimpleCountQuery;
import com.wellerix.nav.analytics.dataservices.etl.models.SourceInfo;
import com.wellerix.nav.analytics.dataservices.etl.services.SourceInfoService;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HDFSEncryptionZoneMetricDataProvider
    extends SolrAnalyticsDataProvider {


  private static final Logger LOG = LoggerFactory.getLogger(HDFSEncryptionZoneMetricDataProvider.class);
  
  private static final String ENCRYPTION_ZONE_CATEGORY = "HDFSEncryptionZones";

  private final Set<String> supportedCategories =
      ImmutableSet.of(ENCRYPTION_ZONE_CATEGORY);

  @Override
  public Set<String> getSupportedCategories() {
    return supportedCategories;
  }

  private ElementManagerFactory emf;
  private SourceInfoService sourceInfoService;

  /**
   * Keyed by cluster id. An entry loads through fetchEncryptionZones on its first get and is only
   * reloaded after expiry or eviction, so zones that change in between are not seen until then.
   */
  LoadingCache<String, List<ZoneInformation>> encryptionZonesCacheByClusterId;

  

  @Autowired
  public HDFSEncryptionZoneMetricDataProvider(ElementManagerFactory emf, SourceInfoService sourceInfoService) {
    this.emf = emf;
    this.sourceInfoService = sourceInfoService;
    // The cache holds up to 100 clusters, each for 24 hours after loading. A failed load is not
    // cached, so the next get tries again.
    this.encryptionZonesCacheByClusterId = CacheBuilder.newBuilder()
        .maximumSize(100)
        .expireAfterWrite(24, TimeUnit.HOURS)
        .build(
            new CacheLoader<String, List<ZoneInformation>>() {
              @Override
              public List<ZoneInformation> load(String clusterId) {
                return fetchEncryptionZones(clusterId);
              }
            });
  }

  private List<ZoneInformation> fetchEncryptionZones(String clusterId) {
    // Each HDFS source is queried on its own, and all zones found go into one list. A cluster with
    // no HDFS sources yields an empty list, which is cached like any other.
    Iterable<SourceInfo> sourceInfos = sourceInfoService.getSourceInfos(clusterId, Sets.newHashSet(SourceType.HDFS));
    List<ZoneInformation> ecryptionZones =  Lists.newLinkedList();
    for(SourceInfo sourceInfo: sourceInfos) {
      fetchEncryptionZonesForSource(ecryptionZones, sourceInfo);
    }
    return ecryptionZones;
  }

  private void fetchEncryptionZonesForSource(List<ZoneInformation> ecryptionZones, SourceInfo sourceInfo) {
    EntitiesQuery fromEntities = SolrQueryBuilder.fromEntities();
    Filter encryptionZonesFilter = fromEntities.sourceType.eq(SourceType.HDFS)
        .and(fromEntities.ezKeyName.notNull())
        .and(fromEntities.srcId.eq(sourceInfo.getId()));

    ElementManager elementManager = emf.createElementManager();

    Iterable<FSEntity> encrptyionZoneRootEntities =
        elementManager.query(encryptionZonesFilter, FSEntity.class);

    // The table only ever has one row, this source, so in effect it maps each key name to its
    // zone. Example: roots /a and /b with key k1 merge into one ZoneInformation holding both
    // paths.
    HashBasedTable<SourceInfo, String, ZoneInformation> table = HashBasedTable.create();
    for(FSEntity encrptyionZoneRoot : encrptyionZoneRootEntities) {
      String encryptionZoneKey = encrptyionZoneRoot.getEZKeyName();
      ZoneInformation zoneInformation = table.get(sourceInfo, encryptionZoneKey);

      if(zoneInformation == null) {
        zoneInformation = new ZoneInformation(sourceInfo, encryptionZoneKey);
        table.put(sourceInfo, encryptionZoneKey, zoneInformation);
      }

      zoneInformation.addEncryptionZoneRoot(encrptyionZoneRoot.getFileSystemPath());
    }

    ecryptionZones.addAll(table.values());
  }



  private List<ZoneInformation> getEncryptionZones(Collection<String> allClusterIds) {
    // Throwable is caught so that every failure, including the ExecutionException the cache uses
    // to wrap loader failures, is logged. Throwables.propagate then rethrows runtime exceptions
    // and errors unchanged and wraps checked ones in a RuntimeException.
    try {
      List<ZoneInformation> encryptionZones =
          Lists.newArrayList();
      for(String clusterId: allClusterIds) {
        encryptionZones.addAll(encryptionZonesCacheByClusterId.get(clusterId));
      }
      return encryptionZones;
    } catch (Throwable t) {
      LOG.error("Error encountered in fetching the encryption zone information.", t);
      throw Throwables.propagate(t);
    }
  }

  @Override
  protected List<MetricsQuery> createQueries(String clusterId) {
    List<String> allClusterIds = Lists.newArrayList();
    // A null or empty id means all clusters, taken as every cluster that has HDFS sources.
    if (Strings.isNullOrEmpty(clusterId)) {
      Collection<String> clusterIds = sourceInfoService.getAllClusterIds(Sets.newHashSet(SourceType.HDFS));
      if (CollectionUtils.isEmpty(clusterIds)) {
        //catering for the corner case when ETL service hasn't queried for sources yet.
        LOG.debug("ETL service is not ready with source information yet. "
            + "There will be no data generated for encryption zone metric yet.");
      }
      // With no cluster ids, no clauses are built and both count queries receive an empty string.
      allClusterIds.addAll(clusterIds);
    } else {
      allClusterIds.add(clusterId);
    }

    List<MetricsQuery> queries = Lists.newArrayList();
    ArrayListMultimap<SourceInfo, ZoneInformation> multimap =
        ArrayListMultimap.create();

    List<ZoneInformation> encryptionZones =
        getEncryptionZones(allClusterIds);
    // Zones are grouped by source so that each source with zones contributes exactly one clause to
    // each count.
    for(ZoneInformation encryptionZone: encryptionZones) {
      multimap.put(encryptionZone.getSourceInfo(), encryptionZone);
    }

    // Each list gets clauses per source and is later joined with spaces into one count query.
    List<String> encryptionQueryParts = Lists.newLinkedList();
    List<String> unEncryptionQueryParts = Lists.newLinkedList();
    // Records the sources handled here, so the second loop adds a zone-free clause only for the
    // other sources.
    Set<Long> srcIdsWithZones = Sets.newHashSet();
    for(SourceInfo sourceInfo : multimap.keySet()) {
      srcIdsWithZones.add(sourceInfo.getId());
      Collection<String> ezRoots =
          Lists.newLinkedList();

      for(ZoneInformation encryptionZone: multimap.get(sourceInfo)) {
        ezRoots.addAll(encryptionZone.getEzRoots());
      }

      String ezRootString = buildEzRootPathClause(ezRoots);
      // The path filter matches entities whose fileSystemPath is one of the root paths or lies
      // below one, within this source, excluding the SOURCE entity itself.
      encryptionQueryParts.add(String.format("(-deleted:true +(%s) +srcId:%d -type:SOURCE)", ezRootString, sourceInfo.getId()));
      // This clause repeats the in-zone clause with the path group negated, so for each source the
      // two counts split its non-deleted, non-SOURCE entities between them.
      unEncryptionQueryParts.add(String.format("(-deleted:true -(%s) +srcId:%d -type:SOURCE)", ezRootString, sourceInfo.getId()));
    }
    // Sources without any zone have all their non-deleted entities out of zone.
    for (String cluster : allClusterIds) {
      // The source list is read from the service, not the cache, so a source added after its
      // cluster's zones were cached is counted as entirely out of zone.
      for (SourceInfo sourceInfo : sourceInfoService.getSourceInfos(cluster, Sets.newHashSet(SourceType.HDFS))) {
        if (!srcIdsWithZones.contains(sourceInfo.getId())) {
          unEncryptionQueryParts.add(String.format("(-deleted:true +srcId:%d -type:SOURCE)", sourceInfo.getId()));
        }
      }
    }

    queries.add(new SimpleCountQuery(
        Joiner.on(" ").join(encryptionQueryParts),
        "EncryptionZone Object Count"));

    queries.add(new SimpleCountQuery(
        Joiner.on(" ").join(unEncryptionQueryParts),
        "Out of EncryptionZone Objects Count"));

    return queries;
  }

  /**
   * Each root gives two escaped terms: an exact path match and a prefix match on the path plus a
   * trailing slash. So root /a/b matches /a/b and /a/b/c but not /a/bc. Escaping leaves the
   * appended * as the only wildcard.
   */
  private static String buildEzRootPathClause(Collection<String> ezRoots) {
    List<String> terms = Lists.newArrayList();
    for (String root : ezRoots) {
      String prefix = root.endsWith("/") ? root : root + "/";
      terms.add("fileSystemPath:" + ClientUtils.escapeQueryChars(root));
      terms.add("fileSystemPath:" + ClientUtils.escapeQueryChars(prefix) + "*");
    }
    return Joiner.on(" ").join(terms);
  }

  /**
   * Represents one encryption-zone key within one source, with the root paths that carry that key.
   * Equality and hash use the cluster id, source id and key, but not the roots.
   */
  static class ZoneInformation {
    SourceInfo sourceInfo;

    private String encryptionZoneKey;
    /**
     * Because this is a set, a root path added twice is kept once.
     */
    private Collection<String> ezRoots = Sets.newHashSet();

    public ZoneInformation(SourceInfo sourceInfo,
        String encryptionZoneKey) {
      // A null source, or a null or empty key, is rejected here, so hashCode and equals can read
      // sourceInfo without a null check.
      Preconditions.checkNotNull(sourceInfo);
      Preconditions.checkArgument(!Strings.isNullOrEmpty(encryptionZoneKey));

      this.sourceInfo = sourceInfo;
      this.encryptionZoneKey = encryptionZoneKey;
    }

    public SourceInfo getSourceInfo() {
      return sourceInfo;
    }

    public String getServiceName() {
      return sourceInfo.getName();
    }

    public String getClusterId() {
      return sourceInfo.getClusterId();
    }

    public Long getSrcId() {
      return sourceInfo.getId();
    }

    public String getEncryptionZoneKey() {
      return encryptionZoneKey;
    }

    public void setEncryptionZoneKey(String encryptionZoneKey) {
      this.encryptionZoneKey = encryptionZoneKey;
    }

    public Collection<String> getEzRoots() {
      return ezRoots;
    }

    public void setEzRoots(Collection<String> ezRoots) {
      this.ezRoots = ezRoots;
    }

    public void addEncryptionZoneRoot(String fileSystemPath) {
      this.ezRoots.add(fileSystemPath);
    }

    @Override
    public int hashCode() {
      return new HashCodeBuilder().append(sourceInfo.getClusterId()).append(sourceInfo.getId())
          .append(encryptionZoneKey).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
      if(obj == this) { return true; }
      if(obj == null) { return false; }
      if(getClass() != obj.getClass()) { return false; }
      final ZoneInformation other = (ZoneInformation) obj;
      return new EqualsBuilder().append(getClusterId(), other.getClusterId())
          .append(getSrcId(), other.getSrcId())
          .append(encryptionZoneKey, other.encryptionZoneKey).isEquals();
    }
  }
}
