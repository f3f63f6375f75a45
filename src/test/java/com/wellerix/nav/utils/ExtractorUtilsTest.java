/*
 * Tests the static helpers in ExtractorUtils. Entity lookup prefers a supplied map and falls back
 * to the element manager. Spark-on-YARN service names map to SPARK. ISILON is treated as an HDFS
 * source type. Query deduplication keeps the original text and hash when the analyzer throws.
 */
package com.wellerix.nav.utils;

import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.QueryAnalyzer;
import com.wellerix.nav.persist.ElementManager;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class ExtractorUtilsTest {

  @Mock
  private ElementManager em;

  @Before
  public void setup() {
    // This default stub makes every findById miss, so only tests that restub a specific id see a
    // hit from the element manager.
    when(em.findById(anyString())).thenReturn(Optional.<Entity>absent());
  }

  @Test
  public void testEntityInMap() {
    Entity e = mock(Entity.class);
    // The map key and the lookup id are the same generated value, so the lookup is answered from
    // the map.
    String entityId = MD5IdGenerator.generateIdentity("abc");
    Map<String, Entity> entityMap = ImmutableMap.of(entityId, e);
    Optional<Entity> entity = ExtractorUtils.getEntity(em, entityMap, entityId);
    Assert.assertTrue(entity.isPresent());
    Assert.assertEquals(e, entity.get());
  }

  @Test
  public void testEntityNotPresent() {
    String entityId = MD5IdGenerator.generateIdentity("abc");
    // Here both the empty map and the default findById stub miss, so the result must be absent.
    Optional<Entity> entity = ExtractorUtils.getEntity(em, Collections.<String, Entity>emptyMap(), entityId);
    Assert.assertFalse(entity.isPresent());
  }

  @Test
  public void testEntityPresentInSolr() {
    String entityId = MD5IdGenerator.generateIdentity("abc");
    Entity e = mock(Entity.class);
    // This stub for one exact id overrides the anyString default, so the lookup misses the empty
    // map and is answered by the element manager.
    when(em.findById(entityId)).thenReturn(Optional.of(e));
    Optional<Entity> entity = ExtractorUtils.getEntity(em, Collections.<String, Entity>emptyMap(), entityId);
    Assert.assertTrue(entity.isPresent());
  }

  @Test
  public void testSparkServiceMapping() {
    String notSpark = "SomeOtherService";
    // Both YARN constants must map to "SPARK", while any other name such as notSpark must pass
    // through unchanged.
    Map<String, String> tests = ImmutableMap.of(
        ExtractorUtils.SPARK_ON_YARN, "SPARK",
        ExtractorUtils.SPARK2_ON_YARN, "SPARK",
        notSpark, notSpark);
    for (Map.Entry<String, String> e : tests.entrySet()) {
      Assert.assertEquals(e.getValue(), ExtractorUtils.sparkServiceTypeConversion(e.getKey()));
    }
  }

  @Test
  public void testIsilonIsExtractedAsHdfs() {
    Assert.assertEquals(SourceType.HDFS, ExtractorUtils.getSourceType("ISILON"));
  }

  @Test
  public void testDedupQueryKeepsQueryWhenAnalyzerFails() {
    QueryAnalyzer analyzer = mock(QueryAnalyzer.class);
    // Throwing here simulates an unparsable query. tryGetDedupQuery is expected to catch the
    // exception and build its signature from the raw text "select 1" and the hash "h1".
    when(analyzer.anonymizeLiterals(anyString(), anyString()))
        .thenThrow(new IllegalStateException("unparsable"));
    QueryAnalyzer.QuerySignature sig =
        ExtractorUtils.tryGetDedupQuery("select 1", "h1", analyzer, true);
    Assert.assertEquals("select 1", sig.getQueryText());
    Assert.assertEquals("h1", sig.getQueryHash());
  }
}
