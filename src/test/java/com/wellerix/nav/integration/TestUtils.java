/*
 * Static helpers that set up integration-test data. They register HDFS, MapReduce, Hive and Oozie
 * sources through a SourceManager using Mockito service mocks, remember each created source in a
 * static field, and build, persist and commit entities and relations. Because the entity helpers
 * read those static fields, createSources, or the matching single-source method, has to run first
 * in each test. The save helpers commit and then begin a new transaction, so the manager is ready
 * for the next write.
 */
package com.wellerix.nav.integration;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Instant;
import org.mockito.Mockito;

class TestUtils {

  /**
   * Set by createHdfsSource and read by createHdfsEntity and generateHDFSPathRef, so those helpers
   * need the source to have been created first.
   */
  static Source hdfsSource;

  static Source mrSource;

  static Source hiveSource;

  static Source oozieSource;

  /**
   * Starts at 0 and getNextId pre-increments it, so the first id handed out is 1 and each later
   * call returns one more.
   */
  static long id = 0;

  public static long getNextId() {
    return ++id;
  }

  static Map<SourceType, Source> createSources(SourceManager srcMgr,
      SourceIdGenerator sourceIdGenerator) {
    // Each create method both returns its source and stores it in the matching static field, so
    // the map and the fields point to the same objects.
    Map<SourceType, Source> sources = Maps.newHashMap();
    sources.put(SourceType.HDFS, createHdfsSource(srcMgr, sourceIdGenerator));
    sources.put(SourceType.MAPREDUCE, createMRSource(srcMgr, sourceIdGenerator));
    sources.put(SourceType.HIVE, createHiveSource(srcMgr, sourceIdGenerator));
    sources.put(SourceType.OOZIE, createOozieSource(srcMgr, sourceIdGenerator));
    return sources;
  }

  private static Source createOozieSource(SourceManager srcMgr,
      SourceIdGenerator sourceIdGenerator) {
    ApiCluster cluster = getApiCluster();
    ApiClusterRef clusterRef = Mockito.mock(ApiClusterRef.class);

    ApiService oozie = Mockito.mock(ApiService.class);
    // Only the cluster ref, name and type are stubbed; any other getter on the service mock
    // returns Mockito's default value.
    Mockito.when(oozie.getClusterRef()).thenReturn(clusterRef);
    Mockito.when(oozie.getName()).thenReturn("OOZIE-1");
    Mockito.when(oozie.getType()).thenReturn(SourceType.OOZIE.name());

    oozieSource = srcMgr.createIfAbsentPermanentSource(oozie, null, cluster);
    return oozieSource;
  }

  static Source createHiveSource(SourceManager srcMgr,
      SourceIdGenerator sourceIdGenerator) {
    ApiCluster cluster = getApiCluster();
    ApiClusterRef clusterRef = Mockito.mock(ApiClusterRef.class);
    // Unlike the other sources, Hive is created with a mocked CM API client instead of null.
    CmApiClient client = Mockito.mock(CmApiClient.class);
    ApiService hive = Mockito.mock(ApiService.class);
    Mockito.when(hive.getClusterRef()).thenReturn(clusterRef);
    Mockito.when(hive.getName()).thenReturn("HIVE-1");
    Mockito.when(hive.getType()).thenReturn(SourceType.HIVE.name());

    hiveSource = srcMgr.createIfAbsentPermanentSource(hive, client, cluster);
    return hiveSource;
  }

  static Source createMRSource(SourceManager srcMgr, SourceIdGenerator sourceIdGenerator) {

    ApiCluster cluster = getApiCluster();
    ApiClusterRef clusterRef = Mockito.mock(ApiClusterRef.class);

    ApiService mr = Mockito.mock(ApiService.class);
    Mockito.when(mr.getClusterRef()).thenReturn(clusterRef);
    Mockito.when(mr.getName()).thenReturn("MR");
    Mockito.when(mr.getType()).thenReturn(SourceType.MAPREDUCE.name());

    mrSource = srcMgr.createIfAbsentPermanentSource(mr, null, cluster);
    return mrSource;
  }

  static Source createHdfsSource(SourceManager srcMgr,
      SourceIdGenerator sourceIdGenerator) {
    ApiCluster cluster = getApiCluster();
    ApiClusterRef clusterRef = Mockito.mock(ApiClusterRef.class);

    ApiService hdfs = Mockito.mock(ApiService.class);
    Mockito.when(hdfs.getClusterRef()).thenReturn(clusterRef);
    Mockito.when(hdfs.getName()).thenReturn("HDFS1");
    Mockito.when(hdfs.getType()).thenReturn(SourceType.HDFS.name());
    // Only this helper stubs the cluster name; the cluster-ref mocks in the other helpers return
    // null for it.
    Mockito.when(clusterRef.getClusterName()).thenReturn("C1");

    hdfsSource = srcMgr.createIfAbsentPermanentSource(hdfs, null, cluster);
    // The nameservice property is set on the returned object after the manager has created it.
    hdfsSource.setProperties(ImmutableMap.of("nameservice", "test"));
    return hdfsSource;
  }

  static FSEntity createHdfsEntity(String path, EntityType type, Instant lastModified,
      HdfsIdGenerator hdfsIdGenerator,
      ElementManager em) {
    // The identity comes from the generator's test method for this source and path, while the
    // numeric id comes from getNextId.
    FSEntity fsEntity = new FSEntity(path, type,
        hdfsSource,
        hdfsIdGenerator.generateFSEntityIdentityForTest(
            hdfsSource, path),
        TestUtils.getNextId());
    fsEntity.setLastModified(lastModified);
    // The creation time is set to the modification time, so both timestamps match.
    fsEntity.setCreated(lastModified);
    fsEntity.setDeleteTime(0L);
    // The parent lookup is unwrapped with get(), so a path that yields no parent makes this call
    // throw.
    fsEntity.setParentPath(HdfsExtractorUtils.getParentPath(path).get());
    fsEntity.setOriginalName(HdfsExtractorUtils.generateOriginalName(path));
    fsEntity.setDeleted(false);
    save(fsEntity, em);
    return fsEntity;

  }

  static void save(Entity elem, ElementManager em) {
    // Commits so the entity is visible to queries, then begins a new transaction for the next
    // write.
    em.persist(elem, false);
    em.commit();
    em.begin(true);
  }

  static JobExecution createJobExecutionEntity(String identity,
      Long id,
      Instant startTime,
      Instant endTime,
      boolean isInputRecursive,
      ElementManager em) {
    JobExecution je = new JobExecution();
    // The stored identity is the MD5-based form of the given string, so a lookup by identity needs
    // the same transformation.
    je.setIdentity(MD5IdGenerator.generateIdentity(identity));
    je.setId(id);
    je.setStarted(startTime);
    je.setEnded(endTime);
    je.setInputRecursive(isInputRecursive);
    save(je, em);

    return je;
  }

  static HTable createHTableEntity(String identity,
      ElementManager em) {
    HTable ht = new HTable();
    // Only the identity is set before the table is saved.
    ht.setIdentity(MD5IdGenerator.generateIdentity(identity));
    save(ht, em);
    return ht;
  }

  static void saveRelations(Collection<Relation> relations, RelationManager rm) {
    // Follows the same persist, commit and begin sequence as save, applied to a whole batch of
    // relations.
    rm.persist(relations, false);
    rm.commit();
    rm.begin(true);
  }

  static String generateHDFSPathRef(String path) {
    // Qualifies the path with the HDFS source's URL, passing null as the third argument, and
    // derives the reference from that qualified path; hdfsSource must already be set.
    String qPath = HdfsIdGenerator.getQualifiedPath(path, hdfsSource.getSourceUrl(), null);
    return HdfsIdGenerator.generateHDFSPathRef(qPath);
  }

  private static ApiCluster getApiCluster() {
    // Every source is created against a new cluster object carrying the same fixed uuid and name.
    ApiCluster cluster = new ApiCluster();
    cluster.setUuid("uuid");
    cluster.setName("clusterName");
    return cluster;
  }
}
