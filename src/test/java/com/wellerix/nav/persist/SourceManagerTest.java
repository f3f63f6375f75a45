/*
 * Tests for SourceManager, which creates, caches, looks up and links metadata sources for clusters
 * and services. setUp builds a spied SourceManager over mocked element and relation managers,
 * source caches and an id counter, then each test stubs just the spied methods and cache keys on
 * its own path. Expected identities are computed with the same spied id generator the factory
 * hands to the manager, so the cache keys the tests stub match the keys the manager asks for.
 * Persisted sources collect in an in-memory list that the mocked element manager also returns, and
 * relation queries answer with relations built earlier in the same test.
 */
package com.wellerix.nav.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyCollectionOf;
import static org.mockito.Matchers.anySetOf;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.cdx.extractor.model.Service;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.ClusterInstance;
import com.wellerix.nav.core.model.ClusterTemplate;
import com.wellerix.nav.core.model.DbUrl;
import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.ClusterNameBasedSourceIdGenerator;
import com.wellerix.nav.extract.SourceIdGeneratorFactory;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.EntityCache;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Matchers;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class SourceManagerTest {

  /**
   * A spy over a real ClusterIdBasedSourceIdGenerator. Tests use it to compute expected source
   * identities and hand it to the manager through the factory stub, and a few tests stub single
   * methods on it.
   */
  private SourceIdGenerator clusterBasedIdGenerator;
  /**
   * A spy over a real ClusterIdGenerator built on the mocked element manager factory, shared by
   * the manager and the tests so both derive the same cluster identities.
   */
  private ClusterIdGenerator clusterIdGenerator;
  /**
   * In-memory store of every source persisted with the flag true; em.getSources returns this same
   * list.
   */
  private Collection<Source> sources;
  private ElementManager em;
  private ElementManagerFactory emf;
  private RelationManager rm;
  private RelationManagerFactory rmf;
  /**
   * Shared counter behind both sequence-generator answers. JUnit makes a new test instance per
   * test method, so it starts at zero in each test. Some tests also bump it directly with id++ or
   * id += 1 to mint ids from the same sequence.
   */
  private long id;
  @Mock
  private SourceIdGeneratorFactory sourceIdGeneratorFactory;
  @Mock
  private EntityCache<Source> permSourceCache;
  @Mock
  private EntityCache<Source> tranSourceCache;
  @Mock
  private SequenceGenerator sequenceGenerator;
  @Mock
  private CmApiClient cmApiClient;
  @Mock
  NavOptions options;
  @Mock
  CdhExecutorFactory executorFactory;
  private ApiCluster cluster;
  /**
   * Spied SourceManager: its real logic runs unless a test overrides a method with doReturn.
   */
  private SourceManager manager;
  @Mock
  private ClusterManager clusterManager;
  @Mock
  private HadoopConfiguration hadoopConfiguration;
  /**
   * Captures the id collection passed to em.findByLongIds, so testGetHiveSources can check which
   * endpoint ids the manager asked to load.
   */
  @Captor
  private ArgumentCaptor<Collection<Long>> idsArgumentCaptor;

  @Before
  public void setUp() {
    // The cluster's name is used later as the service cluster reference and as the cluster name of
    // the cluster instances the tests build.
    cluster = new ApiCluster();
    cluster.setUuid("uuid");
    cluster.setName("clusterName");
    // These fields are reassigned with fresh mocks here. The manager below receives this
    // sequenceGenerator, and the tests use this cmApiClient.
    cmApiClient = mock(CmApiClient.class);
    sequenceGenerator = mock(SequenceGenerator.class);
    // Element ids and relation ids come from one counter, so within a test they never collide. For
    // example, a new source draws 1 and a relation made after it draws 2.
    when(sequenceGenerator.getNextElementId()).thenAnswer(new Answer<Long>() {

      @Override
      public Long answer(InvocationOnMock invocation) throws Throwable {
        return ++id;
      }
    });
    when(sequenceGenerator.getNextRelationId()).thenAnswer(new Answer<Long>() {

      @Override
      public Long answer(InvocationOnMock invocation) throws Throwable {
        return ++id;
      }
    });
    // Each factory returns the same element or relation manager on every call, so verify calls on
    // em and rm see everything the manager does through either factory.
    emf = mock(ElementManagerFactory.class);
    em = mock(ElementManager.class);
    rmf = mock(RelationManagerFactory.class);
    rm = mock(RelationManager.class);
    sources = Lists.newArrayList();
    when(emf.createElementManager()).thenReturn(em);
    when(rmf.createRelationManager()).thenReturn(rm);

    clusterIdGenerator = Mockito.spy(new ClusterIdGenerator(emf));
    // The null-UUID lookup by cluster name is stubbed to absent, so the real method never runs and
    // identity generation cannot pick up a stored identity through it.
    Mockito.doReturn(Optional.absent()).when(clusterIdGenerator)
        .getNullUuidClusterIdentityWithClusterName(Matchers.anyString());
    clusterBasedIdGenerator = Mockito.spy(
        new ClusterIdBasedSourceIdGenerator(clusterIdGenerator));
    // Only persist calls with the flag true are recorded. Together with em.getSources returning
    // the same list, this makes newly created sources visible to later reads, while persists with
    // false are only seen through verify.
    Mockito.doAnswer(new Answer() {
      @Override
      public Object answer(InvocationOnMock invocationOnMock) throws Throwable {
        sources.add((Source) invocationOnMock.getArguments()[0]);
        return null;
      }
    }).when(em).persist(any(Source.class), eq(true));
    when(em.getSources()).thenReturn(sources);
    // Passing a spy lets tests replace single methods such as getHmsSourceIdentity or
    // isRelationPresent. The doReturn style is needed because when() on a spy would call the real
    // method while stubbing.
    manager = Mockito.spy(
      new SourceManager(emf, rmf, sequenceGenerator, null, permSourceCache,
        tranSourceCache, sourceIdGeneratorFactory, executorFactory, options,
        clusterIdGenerator, clusterManager, ExecEnvironment.PROD));
    hadoopConfiguration = mock(HadoopConfiguration.class);
  }

  /**
   * Builds a Cloudera Manager API service named "test" on the fixture cluster with a fixed URL;
   * the type string is passed in by the caller.
   */
  private ApiService createTestService(String type) {
    ApiService service = new ApiService();
    service.setServiceUrl("testurl:7180");
    service.setName("test");
    service.setClusterRef(new ApiClusterRef(cluster.getName()));
    service.setType(type);
    return service;
  }

  /**
   * Uses SourceType.NONE, so no type-specific branch such as Hive or HMS handling is taken.
   */
  private ApiService createTestService() {
    return createTestService(SourceType.NONE.name());
  }

  /**
   * Checks that createIfAbsentPermanentSource creates a source on a cache miss and returns the
   * cached instance on a hit.
   */
  @Test
  public void testAddResource() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ApiService svc = createTestService();
    // The identity is built the same way the manager builds it, from the cluster instance identity
    // and the service name, so the cache stubs below match its lookup.
    String sourceId = clusterBasedIdGenerator.generateSourceIdentityInternal(
        clusterIdGenerator.generateClusterInstanceIdentity(cluster),
        svc.getName());
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get(sourceId);
    Source source = manager.createIfAbsentPermanentSource(svc, null, cluster);
    // Once the cache returns the first source for that identity, a second call must return that
    // instance rather than building another one.
    Mockito.doReturn(Optional.of(source)).when(permSourceCache).get(sourceId);
    Source other = manager.createIfAbsentPermanentSource(svc, null, cluster);
    Assert.assertSame(source, other);
  }

  /**
   * Checks that a Hive service gets a permanent source plus an HMS template source, and that the
   * two are linked by one instance-of relation.
   */
  @Test
  public void testAddHMSResource() throws IOException {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ArgumentCaptor<Source> sourceArgumentCaptor = ArgumentCaptor
        .forClass(Source.class);
    ApiService svc = createTestService(SourceType.HIVE.name());
    when(cmApiClient.getServiceConfig(any(ApiService.class), anyString()))
        .thenReturn("blah");
    // The relation builder is stubbed to null, so no real relation is created and the test only
    // captures its two source arguments.
    Mockito.doReturn(null).when(manager)
        .createSourceInstanceOfRelation(any(Source.class), any(Source.class));
    String sourceId = clusterBasedIdGenerator.generateSourceIdentityInternal(
        clusterIdGenerator.generateClusterInstanceIdentity(cluster),
        svc.getName());
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get(sourceId);
    // The HMS identity lookup is stubbed to a fixed value, and the cache misses on it, so the
    // manager has to build a new HMS source.
    Mockito.doReturn(Optional.of("hmsIdentity")).when(manager)
        .getHmsSourceIdentity(any(CmApiClient.class), any(ApiCluster.class),
            any(ApiService.class), any(ElementManager.class));
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get("hmsIdentity");
    Mockito.doReturn(Collections.EMPTY_LIST).when(rm).query(any(Filter.class));
    Source source = manager.createIfAbsentPermanentSource(svc, cmApiClient, cluster);
    Assert.assertEquals(source.getSourceType(), SourceType.HIVE);
    // The first argument is the new Hive source and the second is the HMS source it is an instance
    // of; the captor reads the second.
    verify(manager, times(1)).createSourceInstanceOfRelation(
        eq(source), sourceArgumentCaptor.capture());
    Source hmsSource = sourceArgumentCaptor.getValue();
    assertEquals(SourceType.HIVE, hmsSource.getSourceType());
  }

  /**
   * Checks that fetchAndUpdatePermanentSource returns the existing cached source and writes a
   * changed URL into it.
   */
  @Test
  public void testChangeUrl() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ApiService svc = createTestService();
    String sourceId = clusterBasedIdGenerator.generateSourceIdentityInternal(
        clusterIdGenerator.generateClusterInstanceIdentity(cluster),
        svc.getName());
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get(sourceId);
    Source source = manager.createIfAbsentPermanentSource(svc, null, cluster);
    Mockito.doReturn(Optional.of(source)).when(permSourceCache).get(sourceId);
    // The same instance comes back, now carrying "otherurl:7181".
    Source other = manager.fetchAndUpdatePermanentSource(svc, "otherurl:7181", cluster);
    Assert.assertSame(source, other);
    // Resource is created with a persist, then we try to update with a fetched resource, which
    // forces a persist
    verify(em, times(1)).persist(any(Source.class), eq(true));
    verify(em, times(1)).persist(any(Source.class), eq(false));
    Assert.assertEquals("otherurl:7181", other.getSourceUrl());
  }

  /**
   * Checks that a transient Hive service whose service template is an HMS service also creates a
   * transient HMS source and links the two.
   */
  @Test
  public void testAddTransientHiveAndHmsSource() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setOriginalName("clusterInstanceIdentity");
    Service hmsService = new Service();
    hmsService.setCdxId("cdxId1");
    hmsService.setType("HMS");
    hmsService.setName("serviceName");
    hmsService.setDisplayName("serviceName");
    // These Source objects serve only to supply expected identities (the cdx ids) and are never
    // persisted. Their numeric ids and URLs do not matter.
    Source expectedHMSSource = new Source(
        "cdxId1", 1l, "clusterName", "serviceName", "url", SourceType.HIVE);
    Service hiveService = new Service();
    hiveService.setCdxId("cdxId2");
    hiveService.setType("HIVE");
    hiveService.setName("serviceName");
    hiveService.setDisplayName("serviceName");
    hiveService.setServiceTemplate(hmsService);
    Source expectedHiveSource = new Source(
        "cdxId2", 2l, "clusterName", "serviceName", "url", SourceType.HIVE);
    Mockito.doReturn(Optional.absent()).when(tranSourceCache)
        .get(expectedHiveSource.getIdentity());
    Mockito.doReturn(Optional.absent()).when(tranSourceCache)
        .get(expectedHMSSource.getIdentity());
    // No relation is reported as present and no earlier instance-of relations exist for the
    // target, so the manager must create one new link and has nothing to remove.
    Mockito.doReturn(false).when(manager)
        .isRelationPresent(any(Long.class), any(Long.class),
            any(Relation.RelationshipType.class), any(RelationManager.class));
    Mockito.doReturn(Lists.newArrayList()).when(manager)
        .getInstanceOfRelationsForTarget(any(Long.class),
            any(RelationManager.class));
    Source hiveSource = manager.createIfAbsentTransientSource(hiveService,
        clusterInstance.getName(), SourceType.HIVE);
    Assert.assertEquals(
        hiveSource.getIdentity(), expectedHiveSource.getIdentity());
    // The HMS source is built from the template service's fields. Its URL is the template's
    // serviceUrl, which this test never sets.
    verify(manager, times(1)).createSource(expectedHMSSource.getIdentity(),
        clusterInstance.getName(), hmsService.getName(),
        hmsService.getServiceUrl(),
        SourceType.HIVE, hmsService.getDisplayName());
    verify(manager, times(1)).createSourceInstanceOfRelation(
        any(Source.class), any(Source.class));
  }

  /**
   * Same as above, except the Hive source is already linked to a different HMS source (cdx id
   * cdxId3). That old link must be deleted and a new one made.
   */
  @Test
  public void testAddTransientHiveAndHmsSourceWithExistingHMS() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setOriginalName("clusterInstanceIdentity");
    Service hmsService = new Service();
    hmsService.setCdxId("cdxId1");
    hmsService.setType("HMS");
    hmsService.setName("serviceName");
    hmsService.setDisplayName("serviceName");
    Source expectedHMSSource = new Source(
        "cdxId1", 1l, "clusterName", "serviceName", "url", SourceType.HIVE);
    Service hmsServiceExisting = new Service();
    hmsServiceExisting.setCdxId("cdxId3");
    hmsServiceExisting.setType("HMS");
    hmsServiceExisting.setName("serviceName");
    hmsServiceExisting.setDisplayName("serviceName");
    Source hmsSourceExisting = new Source(
        "cdxId3", 3l, "clusterName", "serviceName", "url", SourceType.HIVE);
    Service hiveService = new Service();
    hiveService.setCdxId("cdxId2");
    hiveService.setType("HIVE");
    hiveService.setName("serviceName");
    hiveService.setDisplayName("serviceName");
    hiveService.setServiceTemplate(hmsService);
    Source expectedHiveSource = new Source(
        "cdxId2", 2l, "clusterName", "serviceName", "url", SourceType.HIVE);
    // This relation is built through the spy itself, so it counts as one of the two
    // createSourceInstanceOfRelation calls verified at the end. The other call comes from
    // createIfAbsentTransientSource.
    Relation relation = manager.createSourceInstanceOfRelation(
        expectedHiveSource, hmsSourceExisting);
    Set<Relation> relations = Sets.newHashSet(relation);
    // Any target lookup returns the stale link to the existing HMS source, which the manager is
    // expected to hand back to rm.deleteRelations.
    Mockito.doReturn(relations).when(manager).getInstanceOfRelationsForTarget(
        any(Long.class), any(RelationManager.class));
    Mockito.doReturn(Optional.absent())
        .when(tranSourceCache).get(expectedHiveSource.getIdentity());
    Mockito.doReturn(Optional.absent())
        .when(tranSourceCache).get(expectedHMSSource.getIdentity());
    Mockito.doReturn(false).when(manager)
        .isRelationPresent(any(Long.class), any(Long.class),
            any(Relation.RelationshipType.class), any(RelationManager.class));
    Source hiveSource = manager.createIfAbsentTransientSource(hiveService,
        clusterInstance.getName(), SourceType.HIVE);
    Assert.assertEquals(
        hiveSource.getIdentity(), expectedHiveSource.getIdentity());
    verify(manager, times(1)).createSource(expectedHMSSource.getIdentity(),
        clusterInstance.getName(), hmsService.getName(),
        hmsService.getServiceUrl(),
        SourceType.HIVE, hmsService.getDisplayName());
    // Two calls: one from the test's own setup of the stale link, and one for the new Hive-to-HMS
    // link.
    verify(manager, times(2)).createSourceInstanceOfRelation(
        any(Source.class), any(Source.class));
    verify(rm, times(1)).deleteRelations(relations);
  }

  /**
   * Checks that a transient source first created without a URL picks up the URL once the service
   * reports one.
   */
  @Test
  public void testAddTransientSourceThenUpdateUrl() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setOriginalName("clusterInstanceIdentity");
    Service service = new Service();
    service.setCdxId("cdxId2");
    service.setType("YARN");
    service.setName("serviceName");
    service.setDisplayName("serviceName");
    Source expectedSource = new Source(
        "cdxId2", 2l, "clusterName", "serviceName", "url", SourceType.YARN);
    // The transient cache misses on both calls, so each call goes through the manager's full path
    // for this identity.
    Mockito.doReturn(Optional.absent())
        .when(tranSourceCache).get(expectedSource.getIdentity());
    Mockito.doReturn(false).when(manager)
        .isRelationPresent(any(Long.class), any(Long.class),
            any(Relation.RelationshipType.class), any(RelationManager.class));
    Source source = manager.createIfAbsentTransientSource(service,
        clusterInstance.getName(), SourceType.YARN);
    // The service had no URL yet, so the source's URL is null.
    Assert.assertNull(source.getSourceUrl());

    service.setServiceUrl("url");
    source = manager.createIfAbsentTransientSource(service,
        clusterInstance.getName(), SourceType.YARN);
    Assert.assertEquals(expectedSource.getSourceUrl(), source.getSourceUrl());
  }

  /**
   * Checks that a global source with no cache entry is created without cluster details and
   * persisted with the flag false.
   */
  @Test
  public void testAddGlobalSource() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    when(permSourceCache.get(anyString())).thenReturn(Optional.<Source>absent());
    // The arguments are the original name, a fixed URL, the source type and the display name. The
    // asserts below show which field each one fills.
    Source source = manager.
        createIfAbsentGlobalSource("globalSource", "fixedSourceUrl",
            SourceType.S3, "S3");
    // Verify the source returned has not the cluster details.
    Assert.assertNull(source.getClusterName());
    Assert.assertEquals(source.getName(), "S3");
    Assert.assertEquals(source.getOriginalName(), "globalSource");
    Assert.assertEquals(source.getSourceUrl(), "fixedSourceUrl");
    Assert.assertEquals(source.getSourceType(), SourceType.S3);
    verify(em).persist(eq(source), eq(false));
  }

  /**
   * Checks that a global source already in the permanent cache is returned without any persist
   * call.
   */
  @Test
  public void testFetchGlobalSource() {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    // The global identity is derived from the original name alone, so the manager's lookup for
    // "globalSource" hits this cache entry.
    String expectedSourceIdentity = clusterBasedIdGenerator
      .generateGlobalSourceIdentity("globalSource");
    Source expectedSource =
        new Source(expectedSourceIdentity, 1L, null, "globalSource", "fixedSourceUrl",
            SourceType.S3);
    when(permSourceCache.get(expectedSourceIdentity))
        .thenReturn(Optional.of(expectedSource));
    manager.createIfAbsentGlobalSource("globalSource", "fixedSourceUrl",
        SourceType.S3, "S3");
    verify(em, never()).persist(any(Entity.class), anyBoolean());
  }

  /**
   * Checks how on-prem sources are counted and filtered by type and by cluster name as sources are
   * added one at a time. It ends with a Hive source whose HMS template must also be listed.
   */
  @Test
  public void testGetSources() {
    // Test counts with lots of sources
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ClusterInstance clusterInstance = new ClusterInstance();
    // The counter is bumped first, so the cluster instance takes id 1 and later sources draw
    // higher ids from the same counter.
    clusterInstance.setId(id += 1);
    clusterInstance.setName(cluster.getName());
    clusterInstance.setOriginalName(cluster.getName());
    ApiService svc = createTestService("HDFS");
    String sourceId = clusterBasedIdGenerator.generateSourceIdentity(cluster, svc.getName());
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get(sourceId);
    Source source = manager.createIfAbsentPermanentSource(svc, null, cluster);
    // Ties the source to the cluster instance. The relation queries stubbed below return exactly
    // the relations built so far in this test.
    final Relation relation =
        manager.createSourceToClusterRelation(clusterInstance, source, "1##1");
    Mockito.when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet(relation);
      }
    });
    HashSet<Long> newHashSet = Sets.newHashSet(clusterInstance.getId());
    ImmutableSet<Object> immutableSet = ImmutableSet.builder().
        add(newHashSet).build();
    Mockito.doReturn(immutableSet).when(clusterManager).getOnPremClusterInstanceIds();
    // Relation endpoints resolve to sources through getSource, so each new source's id is stubbed
    // to return the in-memory object.
    Mockito.doReturn(source).when(manager).getSource(source.getId());
    // One HDFS source related to the only on-prem cluster instance gives a count of one.
    Collection<Source> sources = manager.getOnPremSources();
    assertEquals(1L, sources.size());

    svc.setName("newname");
    svc.setType(SourceType.YARN.name());
    sourceId = clusterBasedIdGenerator.generateSourceIdentity(cluster, svc.getName());
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get(sourceId);
    Source source2 = manager.createIfAbsentPermanentSource(svc, null, cluster);
    final Relation relation2 =
        manager.createSourceToClusterRelation(clusterInstance, source2, "1##1");
    Mockito.when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet(relation, relation2);
      }
    });
    Mockito.doReturn(source2).when(manager).getSource(source2.getId());
    sources = manager.getOnPremSources();
    // One HDFS and one YARN source. The filters that follow give 1 for HDFS alone, 2 for HDFS and
    // YARN, 2 for the cluster name, 0 for an unknown name, 1 for YARN and 0 for IMPALA.
    assertEquals(2L, sources.size());

    sources = manager.getOnPremSources(SourceType.HDFS);
    assertEquals(1L, sources.size());

    sources = manager.getOnPremSources(Sets.newHashSet(
        SourceType.HDFS, SourceType.YARN));
    assertEquals(2L, sources.size());

    sources = manager.getOnPremSourcesForClusterName(clusterInstance.getName());
    assertEquals(2L, sources.size());

    sources = manager.getOnPremSourcesForClusterName("noname");
    assertEquals(0L, sources.size());
    sources = manager.getOnPremSourcesForClusterName(clusterInstance.getName(), SourceType.YARN);
    assertEquals(1L, sources.size());

    sources = manager.getOnPremSourcesForClusterName(clusterInstance.getName(), SourceType.IMPALA);
    assertEquals(0L, sources.size());

    svc.setName("hive");
    svc.setType("HIVE");
    sourceId = clusterBasedIdGenerator.generateSourceIdentity(cluster, svc.getName());
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get(sourceId);
    // This Hive source is made with createSource directly, so it is not added through the
    // createIfAbsentPermanentSource path. It only counts once the relation below links it to the
    // cluster.
    Source hiveSource = manager.createSource(sourceId, "clusterName", "HIVE", "foo", SourceType.HIVE, "foo");

    final Relation relation3 =
        manager.createSourceToClusterRelation(clusterInstance, hiveSource, "1##1");
    Mockito.when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet(relation, relation2, relation3);
      }
    });
    Mockito.doReturn(hiveSource).when(manager).getSource(hiveSource.getId());

    // Now there is an HMS source that represents the Hive instance. Add that in.
    Mockito.doReturn(Optional.of("hmsIdentity")).when(clusterBasedIdGenerator)
        .generateHMSSourceIdentity(any(DbUrl.class));
    Mockito.doReturn(Optional.absent()).when(permSourceCache).get("hmsIdentity");
    Source hmsSource = manager.createSource("hmsIdentity", "clustername", "HIVE", "url", SourceType.HIVE, "foo");
    hmsSource.setSourceTemplate(true);

    // Only the Hive source reports a template. getOnPremSources includes templates of the listed
    // sources, so three cluster-related sources plus the HMS template make four.
    Mockito.doReturn(Optional.of(hmsSource)).when(manager).getTemplate(hiveSource);
    sources = manager.getOnPremSources();
    assertEquals(4L, sources.size());
    assert sources.contains(hmsSource);
    assert sources.contains(hiveSource);
  }

  /**
   * Checks that an existing HMS source found through the stubbed HMS identity gets the Hive
   * service's URL and is persisted with the flag true.
   */
  @Test
  public void testFetchAndUpdateHmsSource() throws IOException {
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();
    ApiService service = new ApiService();
    service.setName("HIVE-1");
    service.setType(SourceType.HIVE.name());
    service.setDisplayName("HIVE");

    Source oldHmsSource = new Source("sourceId", 1L, "cluster", "HIVE-1", "oldUrl",
        SourceType.HIVE);

    // Any cache key returns the old source, so the manager finds it under the stubbed identity
    // "sourceId".
    Mockito.doReturn(Optional.of(oldHmsSource))
        .when(permSourceCache).get(anyString());
    Mockito.doReturn(Optional.of("sourceId")).when(manager)
        .getHmsSourceIdentity(any(CmApiClient.class),
            any(ApiCluster.class), any(ApiService.class),
            any(ElementManager.class));
    // The old URL "oldUrl" is replaced with "hiveSourceUrl".
    Source source = manager.fetchAndUpdatePermanentHmsSource(service, cluster,
        cmApiClient, "hiveSourceUrl");
    assertEquals(SourceType.HIVE, source.getSourceType());
    assertEquals("hiveSourceUrl", source.getSourceUrl());
    verify(em).persist(any(Entity.class), eq(true));
  }

  /**
   * Same update flow, but with a real ClusterNameBasedSourceIdGenerator and no HMS identity stub.
   * The cached source still comes back with the new URL and is persisted with true.
   */
  @Test
  public void testFetchAndUpdateNotSupportedHmsSource() {
    ApiService service = new ApiService();
    service.setName("HIVE-1");
    service.setType(SourceType.HIVE.name());
    service.setDisplayName("HIVE");
    ClusterNameBasedSourceIdGenerator clusterNameBasedSourceIdGenerator =
        new ClusterNameBasedSourceIdGenerator();

    Mockito.doReturn(clusterNameBasedSourceIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();

    Source hiveSource = new Source("sourceId", 1L, "cluster", "HIVE-1", "oldUrl",
        SourceType.HIVE);

    Mockito.doReturn(Optional.of(hiveSource))
        .when(permSourceCache).get(anyString());
    Source source = manager.fetchAndUpdatePermanentHmsSource(service, cluster,
        cmApiClient, "hiveSourceUrl");
    assertEquals(SourceType.HIVE, source.getSourceType());
    assertEquals("hiveSourceUrl", source.getSourceUrl());
    verify(em).persist(any(Entity.class), eq(true));
  }

  /**
   * Checks the parent-child relation from a cluster template to an HMS source: a null source
   * yields absent, and otherwise the template is the parent and the source the child.
   */
  @Test
  public void testCreateClusterToSourceTemplateRelationInternal() {
    Source hmsSource = new Source(
        "hmsId", 1l, "Name", "serviceName", "url", SourceType.HIVE);
    ClusterTemplate clusterTemplate = new ClusterTemplate("templateId", 2l,
        "altusName", "envName", DeploymentType.ALTUS);
    // The relation is reported absent for these exact ids, so the manager creates the relation
    // instead of skipping it.
    Mockito.doReturn(false).when(manager).isRelationPresent(
        clusterTemplate.getId(), hmsSource.getId(),
        Relation.RelationshipType.PARENT_CHILD, rm);

    // With a null source no relation is built.
    Optional<Relation> relationOptional =
        manager.createClusterToSourceTemplateRelationInternal(
            null, clusterTemplate, "runId", rm);
    assertFalse(relationOptional.isPresent());

    relationOptional =
        manager.createClusterToSourceTemplateRelationInternal(
            hmsSource, clusterTemplate, "runId", rm);

    assertTrue(relationOptional.isPresent());
    final Relation pcRelation = relationOptional.get();
    // The endpoint ids and endpoint source types are copied from the two entities onto the
    // relation's CHILD and PARENT roles.
    assertEquals(pcRelation.getEndPointId(Relation.RelationshipRole.CHILD),
        hmsSource.getId());
    assertEquals(pcRelation.getEndPointId(Relation.RelationshipRole.PARENT),
        clusterTemplate.getId());
    assertEquals(
        pcRelation.getEndPointSourceType(Relation.RelationshipRole.CHILD),
        hmsSource.getSourceType());
    assertEquals(
        pcRelation.getEndPointSourceType(Relation.RelationshipRole.PARENT),
        clusterTemplate.getSourceType());
  }

  /**
   * Checks how getHmsUUID caches results from the executor: an absent result is not kept, a found
   * UUID is kept, and a different service URL misses the cache.
   */
  @Test
  public void testGetHmsUuid() {
    ApiService service = new ApiService();
    service.setServiceUrl("foo");
    Mockito.doReturn(Optional.absent()).when(manager)
        .getHmsUuidFromExecutor(cmApiClient, cluster, service, hadoopConfiguration,
            options);
    
    Optional<String> uuid = manager.getHmsUUID(
        cmApiClient, cluster, service, hadoopConfiguration, options);
    // The executor returned nothing, so the result is absent and nothing is cached.
    assertFalse(uuid.isPresent());
    
    // Do a successful request, then verify subsequent failed requests return the
    // same UUID.
    Mockito.doReturn(Optional.of("foo_uuid")).when(manager)
        .getHmsUuidFromExecutor(cmApiClient, cluster, service, hadoopConfiguration,
            options);
    // This executor result is kept, so the next call returns "foo_uuid" even though the executor
    // now answers "bar_uuid".
    uuid = manager.getHmsUUID(
        cmApiClient, cluster, service, hadoopConfiguration, options);
    assertEquals("foo_uuid", uuid.get());

    Mockito.doReturn(Optional.of("bar_uuid")).when(manager)
        .getHmsUuidFromExecutor(cmApiClient, cluster, service, hadoopConfiguration,
            options);
    uuid = manager.getHmsUUID(
        cmApiClient, cluster, service, hadoopConfiguration, options);
    assertEquals("foo_uuid", uuid.get());

    // Verify a new service returns the new values
    service.setServiceUrl("bar");
    // After the URL changes from "foo" to "bar", the cached value no longer applies and the
    // executor's current answer "bar_uuid" is returned.
    uuid = manager.getHmsUUID(
        cmApiClient, cluster, service, hadoopConfiguration, options);
    assertEquals("bar_uuid", uuid.get());
  }

  /**
   * Checks both ways of getting an HMS source identity. If a source already exists under the
   * DB-URL-based identity, that identity is used; if not, the identity is derived from the HMS
   * UUID.
   */
  @Test
  public void testGetHmsSourceIdentity() throws IOException {
    Mockito.doReturn(new DbUrl("foo", "bar", "baz", "zab")).when(manager)
        .getDbUrl(any(CmApiClient.class), any(ApiService.class));
    Mockito.doReturn(clusterBasedIdGenerator).when(sourceIdGeneratorFactory)
        .getSourceIdGenerator();

    String hmsSourceIdentity = "hmsId";
    // Here the DB-URL identity "hmsId" already has a stored source, so it is returned as is.
    Mockito.doReturn(Optional.of(hmsSourceIdentity))
        .when(clusterBasedIdGenerator).generateHMSSourceIdentity(
            any(DbUrl.class));
    Source existingSource = new Source();
    Mockito.doReturn(Optional.of(existingSource)).when(em)
        .findById(hmsSourceIdentity);
    ApiService service = new ApiService();
    service.setServiceUrl("foo");

    Optional<String> hmsId = manager.getHmsSourceIdentity(cmApiClient, cluster,
        service, em);
    assertEquals(hmsSourceIdentity, hmsId.get());

    // Now the hmsSourceIdentity should be UUID based

    String hmsUuid = "foo_uuid";
    // Expected identity for the UUID path: MD5IdGenerator applied to "foo_uuid".
    hmsSourceIdentity = MD5IdGenerator.generateIdentity(hmsUuid);
    Mockito.doReturn(hadoopConfiguration).when(cmApiClient).getClientConfig(
        any(ApiCluster.class), any(ApiService.class));
    Mockito.doReturn(Optional.of(hmsUuid)).when(manager)
        .getHmsUuidFromExecutor(cmApiClient, cluster, service,
            hadoopConfiguration, options);
    // This later anyString stub takes precedence over the "hmsId" stub, so no stored source is
    // found and the manager falls through to the UUID reached through the client config and
    // executor.
    Mockito.doReturn(Optional.absent()).when(em).findById(anyString());
    hmsId = manager.getHmsSourceIdentity(cmApiClient, cluster,
        service, em);
    assertEquals(hmsSourceIdentity, hmsId.get());
  }

  /**
   * getSiblingSourcesByType is expected to throw RuntimeException for a source built with the
   * no-arg constructor. The JUnit expected check also passes for subclasses.
   */
  @Test (expected = RuntimeException.class)
  public void testGetSiblingSourcesByTypeS3Source() {
    Source source = new Source();

    manager.getSiblingSourcesByType(source, SourceType.S3);
  }

  /**
   * A source marked as a template is also rejected with RuntimeException.
   */
  @Test (expected = RuntimeException.class)
  public void testGetSiblingSourcesByTypeHMS() {
    Source source = new Source();
    source.setSourceTemplate(true);

    manager.getSiblingSourcesByType(source, SourceType.S3);
  }

  /**
   * Checks that siblings are found by first locating the source's cluster instance through its
   * relation, then asking getSourcesForCluster for that cluster id and the requested type.
   */
  @Test
  public void testGetSiblingSourcesByType() {
    Source source = new Source();
    source.setSourceType(SourceType.HDFS);
    source.setId(1L);
    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setId(id += 1);
    clusterInstance.setName(cluster.getName());
    clusterInstance.setOriginalName(cluster.getName());
    final Relation relation =
        manager.createSourceToClusterRelation(clusterInstance, source, "1##1");
    Mockito.when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet(relation);
      }
    });
    Source anotherSource = new Source();
    anotherSource.setSourceType(SourceType.HIVE);

    // Only the lookup for this cluster id and the HIVE type is stubbed. The result must be exactly
    // this one source.
    Mockito.doReturn(Sets.newHashSet(anotherSource)).when(manager)
        .getSourcesForCluster(clusterInstance.getId(), anotherSource.getSourceType());

    Collection<Source> sources = manager.getSiblingSourcesByType(source, anotherSource.getSourceType());
    Assert.assertEquals(1, sources.size());
    Assert.assertEquals(anotherSource, sources.iterator().next());
  }

  /**
   * Checks that getHiveSources follows instance-of relations from an HMS template and loads only
   * the Hive endpoints.
   */
  @Test
  public void testGetHiveSources() {
    Source hmsSource =
        new Source("hmsId", 2l, "clusterName", SourceType.HIVE.name(), "foo", SourceType.HIVE);
    hmsSource.setSourceTemplate(true);
    Source hiveSource =
        new Source("hiveId", 3l, "clusterName", SourceType.HIVE.name(), "foo", SourceType.HIVE);

    Relation relation = manager.createSourceInstanceOfRelation(hiveSource, hmsSource);
    Mockito.doReturn(Sets.newHashSet(relation)).
        when(rm).getRelations(anySetOf(Long.class),
            anySetOf(Relation.RelationshipType.class),
            anySetOf(Relation.RelationshipRole.class), anySetOf(String.class));

    Mockito.doReturn(Sets.newHashSet(hiveSource)).when(em).findByLongIds(anyCollectionOf(Long.class));

    Collection<? extends Entity> sources = manager.getHiveSources(hmsSource);

    // The relation links Hive source id 3 to HMS id 2, so the manager should ask only for id 3 and
    // not for the template's own id.
    verify(em, times(1)).findByLongIds(idsArgumentCaptor.capture());
    Collection<Long> ids = idsArgumentCaptor.getValue();
    assertEquals(1, ids.size());
    assertEquals(hiveSource.getId(), ids.iterator().next());

    Assert.assertEquals(1, sources.size());
    Assert.assertEquals("hiveId", sources.iterator().next().getIdentity());
  }

  /**
   * With no cluster relation for the Hive source, getSourceWithUrl falls back to a query on the
   * element manager, which returns the HDFS source.
   */
  @Test
  public void testGetSourceWithUrlSiblingSource1() {
    when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet();
      }
    });
    // With post-increment the Hive source takes the counter's current value and the HDFS source
    // the next. The values are not checked here.
    Source hiveSource = new Source("hiveId", id++, "clusterName", "HIVE", "url1", SourceType.HIVE);
    Source hdfsSource = new Source("hdfsId", id++, "clusterName", "HDFS", "url2", SourceType.HDFS);
    when(em.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Entity>>() {
      @Override
      public Iterable<Entity> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.<Entity>newHashSet(hdfsSource);
      }
    });
    final Optional<Source> urlSource = manager.getSourceWithUrl(hiveSource, hdfsSource.getSourceUrl(), hdfsSource.getSourceType());
    assert urlSource.isPresent();
    assertEquals(hdfsSource, urlSource.get());
  }

  /**
   * With the Hive source related to a cluster instance, the lookup goes through the cluster-id
   * overload of getSourceWithUrl, which is stubbed here for a found URL and a missing URL.
   */
  @Test
  public void testGetSourceWithUrlSiblingSource2() {
    Source hiveSource = new Source("hiveId", id++, "clusterName", "HIVE", "url1", SourceType.HIVE);

    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setId(id += 1);
    clusterInstance.setIdentity("foo");
    clusterInstance.setName(cluster.getName());
    clusterInstance.setOriginalName(cluster.getName());

    final Relation relation =
        manager.createSourceToClusterRelation(clusterInstance, hiveSource, "1##1");
    when(rm.query(any(Filter.class))).thenAnswer(new Answer<Iterable<Relation>>() {
      @Override
      public Iterable<Relation> answer(InvocationOnMock invocation) throws Throwable {
        return Sets.newHashSet(relation);
      }
    });

    Source hdfsSource = new Source("hdfsId", id++, "clusterName", "HDFS", "url2", SourceType.HDFS);

    Mockito.doReturn(Optional.of(hdfsSource)).when(manager).getSourceWithUrl(
        eq(clusterInstance.getId()), eq(hdfsSource.getSourceUrl()), eq(hdfsSource.getSourceType()));
    Mockito.doReturn(Optional.absent()).when(manager).getSourceWithUrl(
        eq(clusterInstance.getId()), eq("non-existent"), eq(hdfsSource.getSourceType()));

    Optional<Source> urlSource = manager.getSourceWithUrl(hiveSource, hdfsSource.getSourceUrl(), hdfsSource.getSourceType());
    assert urlSource.isPresent();
    assertEquals(hdfsSource, urlSource.get());

    // The "non-existent" URL is stubbed to absent for the same cluster, so no source is returned.
    urlSource = manager.getSourceWithUrl(hiveSource, "non-existent", hdfsSource.getSourceType());
    assert !urlSource.isPresent();
  }

  /**
   * Checks the cluster-identity overload: among the cluster's sources of the given type, the one
   * whose URL matches is returned.
   */
  @Test
  public void testGetSourceWithUrlClusterIdentity() {
    Source hdfsSource1 = new Source("hdfsId", id++, "clusterName", "HDFS", "url2", SourceType.HDFS);
    Source hdfsSource2 = new Source("hdfsId2", id++, "clusterName", "HDFS", "url3", SourceType.HDFS);

    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setId(id += 1);
    clusterInstance.setIdentity("foo");
    clusterInstance.setName(cluster.getName());
    clusterInstance.setOriginalName(cluster.getName());

    Mockito.doReturn(Sets.newHashSet(hdfsSource1, hdfsSource2)).when(manager).getSourcesForCluster(eq(clusterInstance.getIdentity()), eq(hdfsSource1.getSourceType()));

    Optional<Source> source = manager.getSourceWithUrl(clusterInstance.getIdentity(), hdfsSource1.getSourceUrl(), hdfsSource1.getSourceType());
    assert source.isPresent();
    assertEquals(hdfsSource1, source.get());

    source = manager.getSourceWithUrl(clusterInstance.getIdentity(), hdfsSource2.getSourceUrl(), hdfsSource2.getSourceType());
    assert source.isPresent();
    assertEquals(hdfsSource2, source.get());

    // No source of the type has this URL, so the result is absent.
    source = manager.getSourceWithUrl(clusterInstance.getIdentity(), "non-existent", hdfsSource1.getSourceType());
    assert !source.isPresent();

    // An empty set for HIVE gives absent even though the URL matches an HDFS source, because the
    // type is part of the lookup.
    Mockito.doReturn(Sets.newHashSet()).when(manager).getSourcesForCluster(eq(clusterInstance.getIdentity()), eq(SourceType.HIVE));
    source = manager.getSourceWithUrl(clusterInstance.getIdentity(), hdfsSource1.getSourceUrl(), SourceType.HIVE);
    assert !source.isPresent();
  }

  /**
   * Same checks as the identity test, but the cluster is given by its numeric id.
   */
  @Test
  public void testGetSourceWithUrlClusterId() {
    Source hdfsSource1 = new Source("hdfsId", id++, "clusterName", "HDFS", "url2", SourceType.HDFS);
    Source hdfsSource2 = new Source("hdfsId2", id++, "clusterName", "HDFS", "url3", SourceType.HDFS);

    ClusterInstance clusterInstance = new ClusterInstance();
    clusterInstance.setId(id += 1);
    clusterInstance.setIdentity("foo");
    clusterInstance.setName(cluster.getName());
    clusterInstance.setOriginalName(cluster.getName());

    Mockito.doReturn(Sets.newHashSet(hdfsSource1, hdfsSource2)).when(manager).getSourcesForCluster(eq(clusterInstance.getId()), eq(hdfsSource1.getSourceType()));

    Optional<Source> source = manager.getSourceWithUrl(clusterInstance.getId(), hdfsSource1.getSourceUrl(), hdfsSource1.getSourceType());
    assert source.isPresent();
    assertEquals(hdfsSource1, source.get());

    source = manager.getSourceWithUrl(clusterInstance.getId(), hdfsSource2.getSourceUrl(), hdfsSource2.getSourceType());
    assert source.isPresent();
    assertEquals(hdfsSource2, source.get());

    source = manager.getSourceWithUrl(clusterInstance.getId(), "non-existent", hdfsSource1.getSourceType());
    assert !source.isPresent();

    Mockito.doReturn(Sets.newHashSet()).when(manager).getSourcesForCluster(eq(clusterInstance.getId()), eq(SourceType.HIVE));
    source = manager.getSourceWithUrl(clusterInstance.getId(), hdfsSource1.getSourceUrl(), SourceType.HIVE);
    assert !source.isPresent();
  }

  /**
   * Checks that the ApiCluster overload derives the cluster instance identity and then delegates
   * to the identity-based overload.
   */
  @Test
  public void testGetSourceWithUrlApiCluster() {
    Source hdfsSource1 = new Source("hdfsId", id++, "clusterName", "HDFS", "url2", SourceType.HDFS);
    // The spied generator maps the fixture cluster to "clusterId", and the delegate is stubbed for
    // that identity with the same URL and type.
    Mockito.doReturn("clusterId").when(clusterIdGenerator).generateClusterInstanceIdentity(cluster);
    Mockito.doReturn(Optional.of(hdfsSource1)).when(manager).getSourceWithUrl(eq("clusterId"), eq(hdfsSource1.getSourceUrl() ), eq(hdfsSource1.getSourceType()));

    Optional<Source> source = manager.getSourceWithUrl(cluster, hdfsSource1.getSourceUrl() , hdfsSource1.getSourceType());
    assert source.isPresent();
    assertEquals(hdfsSource1, source.get());
  }

}
