/*
 * Checks small rules of the core model through public methods: the source type an entity takes
 * from its Searchable annotation, the parent path it builds, the identities SourceIdGenerator and
 * RelationIdGenerator derive, and that an operation execution keeps each error code once. Each
 * test builds its own objects, so no state passes between tests.
 */
package com.wellerix.nav.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.core.annotations.Searchable;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class CoreModelTest {

  /**
   * Declares exactly one source type, so getSourceType is expected to return it.
   */
  @Searchable(type = "t_one", sourceTypes = SourceType.PIG)
  public static class OneSource extends Entity {
    @Override
    public EntityType getType() {
      return EntityType.FIELD;
    }
  }

  /**
   * Declares two source types; the test expects no single type to be chosen, so getSourceType
   * returns null.
   */
  @Searchable(type = "t_two", sourceTypes = {SourceType.YARN, SourceType.SPARK})
  public static class TwoSources extends Entity {
    @Override
    public EntityType getType() {
      return EntityType.OPERATION;
    }
  }

  @Test
  public void testSourceTypeComesFromSearchableOnlyWhenSingle() {
    assertEquals(SourceType.PIG, new OneSource().getSourceType());
    assertNull(new TwoSources().getSourceType());
  }

  @Test
  public void testParentPathJoinsEnclosingNames() {
    OneSource e = new OneSource();
    // The names "default" and "sample_07" join into "/default/sample_07": each name gets a leading
    // slash, and there is no trailing slash.
    e.createParentPath("default", "sample_07");
    assertEquals("/default/sample_07", e.getParentPath());
  }

  @Test
  public void testGlobalSourceIdentityIgnoresCluster() {
    SourceIdGenerator gen = new SourceIdGenerator();
    Source s3 = new Source(1L, "c1", "key1", "S3", "s3://", SourceType.S3, gen);
    Source hdfs1 = new Source(2L, "c1", "key1", "hdfs", "hdfs://a", SourceType.HDFS, gen);
    Source hdfs2 = new Source(3L, "c2", "key2", "hdfs", "hdfs://b", SourceType.HDFS, gen);
    // The S3 source's identity comes from its name alone. The HDFS identities come from the key
    // and the name, so hdfs1 and hdfs2 share the name "hdfs" but differ through "key1" and "key2".
    assertEquals(gen.generateGlobalSourceIdentity("S3"), s3.getIdentity());
    assertEquals(gen.generateSourceIdentityInternal("key1", "hdfs"), hdfs1.getIdentity());
    assertNotEquals(hdfs1.getIdentity(), hdfs2.getIdentity());
  }

  @Test
  public void testHmsIdentityNeedsDatabaseHostAndName() {
    SourceIdGenerator gen = new SourceIdGenerator();
    // A DbUrl whose second field is null yields an absent identity; the same URL with "metastore"
    // there yields one.
    assertFalse(gen.generateHMSSourceIdentity(new DbUrl("host", null, "3306", "hive")).isPresent());
    assertTrue(gen.generateHMSSourceIdentity(new DbUrl("host", "metastore", "3306", "hive"))
        .isPresent());
  }

  @Test
  public void testRelationIdentityIgnoresEndpointOrder() {
    RelationIdGenerator gen = new RelationIdGenerator();
    // Swapping the order inside one endpoint list keeps the id. Swapping the two endpoints
    // together with their source types changes it, so direction counts but order within a side
    // does not.
    String id = gen.generateRelationIdentity(ImmutableList.of("a", "b"), SourceType.HDFS,
        ImmutableList.of("c"), SourceType.HIVE, Relation.RelationshipType.DATA_FLOW);
    assertEquals(id, gen.generateRelationIdentity(ImmutableList.of("b", "a"), SourceType.HDFS,
        ImmutableList.of("c"), SourceType.HIVE, Relation.RelationshipType.DATA_FLOW));
    assertNotEquals(id, gen.generateRelationIdentity(ImmutableList.of("c"), SourceType.HIVE,
        ImmutableList.of("a", "b"), SourceType.HDFS, Relation.RelationshipType.DATA_FLOW));
  }

  @Test
  public void testErrorCodesKeptOnce() {
    OperationExecution exec = new OperationExecution() {
    };
    // Adding "100" twice and then "200" must leave ["100", "200"]. The order-sensitive list
    // comparison proves both that duplicates are dropped and that first-insertion order is kept.
    exec.addErrorCode("100");
    exec.addErrorCode("100");
    exec.addErrorCode("200");
    assertEquals(ImmutableList.of("100", "200"), ImmutableList.copyOf(exec.getErrorCodes()));
  }
}
