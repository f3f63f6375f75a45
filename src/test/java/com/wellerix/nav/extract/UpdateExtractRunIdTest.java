/*
 * Checks that AbstractCmExtractorFactory.UpdateExtractorRunId writes the iteration carried in an
 * extractor run id onto the matching permanent source. setUp wires a spied SourceManager to mocked
 * element and relation managers, mocked source caches and a real cluster-id-based source id
 * generator, which the mocked factory hands out, so the test and the manager share one generator.
 * Each test builds a run id for a source with a known iteration, runs the runnable and captures
 * the Source passed to updateExtractIterationInternal. It then compares that source's iteration
 * with the one encoded in the run id. The first test covers a newly created source, and the second
 * covers one that already holds an earlier iteration.
 */
package com.wellerix.nav.extract;

import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.api.model.ApiService;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.ExecEnvironment;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.EntityCache;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mockito.stubbing.Answer;

@RunWith(MockitoJUnitRunner.class)
public class UpdateExtractRunIdTest {
  private SourceIdGenerator idGen;
  private ClusterIdGenerator clusterIdGenerator;
  private SourceManager srcMgr;
  private ApiService service;
  private ApiCluster cluster;
  private ApiService s1;

  private ElementManager em;
  private RelationManager rm;
  /**
   * Counter behind the sequence generator stub; it starts at 0 in each new test instance, so the
   * first id handed out is 1.
   */
  private long id;

  @Mock
  private SourceIdGeneratorFactory idGeneratorFactory;
  @Mock
  private EntityCache<Source> permSourceCache;
  @Mock
  private EntityCache<Source> tranSourceCache;

  @Mock
  private SequenceGenerator sequenceGenerator;

  @Mock
  NavOptions options;

  @Mock
  private CdhExecutorFactory executorFactory;

  @Mock
  private ClusterManager clusterManager;

  @Before()
  public void setUp() {
    cluster = new ApiCluster();
    cluster.setUuid("uuid");
    cluster.setName("clusterName");

    // To keep the ids unique.
    sequenceGenerator = mock(SequenceGenerator.class);
    // Each call pre-increments id, giving 1, 2, 3 and so on, so every element id requested during
    // a test is distinct.
    when(sequenceGenerator.getNextElementId()).thenAnswer(new Answer<Long>() {
      @Override
      public Long answer(InvocationOnMock invocation) throws Throwable {
        return ++id;
      }
    });

    ElementManagerFactory emf = mock(ElementManagerFactory.class);
    RelationManagerFactory rmf = mock(RelationManagerFactory.class);
    em = mock(ElementManager.class);
    rm = mock(RelationManager.class);
    s1 = mock(ApiService.class);

    when(emf.createElementManager()).thenReturn(em);
    when(rmf.createRelationManager()).thenReturn(rm);

    clusterIdGenerator = spy(new ClusterIdGenerator(emf));
    // doReturn keeps the real method from running while the spy is stubbed; any cluster name now
    // yields Optional.absent().
    doReturn(Optional.absent()).when(clusterIdGenerator)
        .getNullUuidClusterIdentityWithClusterName(anyString());

    idGen = new ClusterIdBasedSourceIdGenerator(clusterIdGenerator);
    // The factory mock returns the same idGen instance the test uses to compute source identities
    // below.
    doReturn(idGen).when(idGeneratorFactory).getSourceIdGenerator();

    srcMgr = spy(new SourceManager(emf, rmf, sequenceGenerator,
        null, permSourceCache, tranSourceCache, idGeneratorFactory,
        executorFactory, options, clusterIdGenerator, clusterManager, ExecEnvironment.UNIT_TEST));

    // s1 is a mocked service in cluster "cn" named "sn" of type HDFS; service below is a real
    // ApiService named "HDFS-1" with the same cluster ref, and it is only passed to the runnable.
    ApiClusterRef cr = mock(ApiClusterRef.class);
    when(cr.getClusterName()).thenReturn("cn");
    when(s1.getClusterRef()).thenReturn(cr);
    when(s1.getName()).thenReturn("sn");
    when(s1.getType()).thenReturn(SourceType.HDFS.name());

    service = new ApiService();
    service.setClusterRef(cr);
    service.setName("HDFS-1");

  }

  @Test
  public void testFirstUpdateExtractRunId() {
    // Reset the caches.
    when(em.getSources()).thenReturn(Collections.<Source>emptyList());

    // Simulate that nothing is in cache, to force the job to create a
    // new source with the (null) extractor run id.
    String sourceId = idGen.generateSourceIdentityInternal(clusterIdGenerator
        .generateClusterInstanceIdentity(cluster), s1.getName());
    // The key is derived from the cluster's instance identity and s1's name "sn" through idGen, so
    // only the lookup for this source misses.
    doReturn(Optional.<Source>absent()).when(permSourceCache).get(eq(sourceId));

    Source src = srcMgr.createIfAbsentPermanentSource(s1, null, cluster);

    Long extractorRunIteration = 1L;
    // Run id for src at iteration 1; the single-entry map below tells the runnable which source to
    // update and with which run id.
    String extractorRunId =
        UtilityIdGenerator.buildExtractorRunId(src, extractorRunIteration);
    Map<Source, String> sourceToExtractorRunId = ImmutableMap.of(src, extractorRunId);

    AbstractCmExtractorFactory.UpdateExtractorRunId eRunId =
        new AbstractCmExtractorFactory.UpdateExtractorRunId(sourceToExtractorRunId, srcMgr, service);
    // Simulate that the source is in the cache.
    doReturn(Optional.of(src)).when(permSourceCache).get(eq(src.getIdentity()));
    // run() is called directly on this thread, so the verification below sees every call it made.
    eRunId.run();

    // verify requires exactly one call with permSourceCache and the mapped run id, and it captures
    // the source that was passed.
    ArgumentCaptor<Source> updatedSource = ArgumentCaptor.forClass(Source.class);
    // updateExtractIterationInternal is only called in Update
    verify(srcMgr).updateExtractIterationInternal(updatedSource.capture(),
        eq(permSourceCache), eq(sourceToExtractorRunId.get(src)));

    // Worked case: a run id built with iteration 1 must leave the captured source at 1L.
    assertEquals(extractorRunIteration, updatedSource.getValue().getSourceExtractIteration());

  }

  @Test
  public void testSecondUpdateExtractorRunId() {
    // We need a source first for the second update.
    Source src = new Source(1L, "cn", "clusterId", "sn", "url",
        SourceType.HDFS, idGen);
    // Gives src a starting iteration parsed back from a freshly generated run id, so it already
    // holds an earlier iteration before the update.
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(src);
    Long extractorRunIteration = Util.getExtractorRunIteration(extractorRunId);
    src.setSourceExtractIteration(extractorRunIteration);

    // Have the cluster source cache return that source.
    doReturn(Collections.singleton(src)).when(srcMgr).getSourcesForCluster(
        anyString(), any(SourceType.class));

    // Confirm that the extract run id is what we expect.
    Optional<Source> savedSrcOpt =
        srcMgr.getSourceWithUrl("clusterId", "url", SourceType.HDFS);
    // A Java assert statement runs only when assertions are enabled; without them, an absent
    // Optional would instead fail at get() on the next line.
    assert savedSrcOpt.isPresent();
    Source savedSrc = savedSrcOpt.get();
    // Confirms that the source found by URL carries the starting iteration set on src above.
    assertEquals(extractorRunIteration, savedSrc.getSourceExtractIteration());

    // The second run id targets the same src with iteration 2, so a successful update moves the
    // iteration from its starting value to 2.
    Long secondExtractorRunIteration = 2L;
    String extractorRunId2 = UtilityIdGenerator
        .buildExtractorRunId(src, secondExtractorRunIteration);
    Map<Source, String> sourceToExtractorRunId = ImmutableMap.of(src, extractorRunId2);

    AbstractCmExtractorFactory.UpdateExtractorRunId eRunId =
        new AbstractCmExtractorFactory.UpdateExtractorRunId(sourceToExtractorRunId, srcMgr, service);

    // Simulate that the source is in the cache.
    doReturn(Optional.of(savedSrc))
        .when(permSourceCache).get(eq(savedSrc.getIdentity()));

    // Runs against savedSrc, which the cache now returns for src's identity.
    eRunId.run();

    ArgumentCaptor<Source> updatedSource = ArgumentCaptor.forClass(Source.class);
    // updateExtractIterationInternal is only called in Update
    verify(srcMgr).updateExtractIterationInternal(updatedSource.capture(),
        eq(permSourceCache), eq(sourceToExtractorRunId.get(src)));
    // The captured source must now report 2L, the iteration encoded in extractorRunId2.
    assertEquals(secondExtractorRunIteration,
        updatedSource.getValue().getSourceExtractIteration());
  }
}
