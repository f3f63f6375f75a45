/*
 * Checks that entity filters loaded from a JSON file accept or discard an entity depending on
 * which rule block matches the entity's source. The config has three blocks for the
 * testOnlyElement type: one keyed by cluster identity and service name, and two keyed by source
 * type. Each block discards entities whose foo value matches a regex. The test writes the config
 * to a temp file, builds sources of differing type and service, and asserts the results for
 * matching and non-matching values.
 */
package com.wellerix.nav.extract;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

public class EntityFiltersTest {

  private String getFilterConfig() {
    // Substituted into the first block; s1, s2 and s3 all carry this identity, so the service name
    // decides whether that block applies.
    String clusterIdentity = "clusterIdentity";
    // Only the third, S3-typed block uses a different pattern, disallow.*, which is why S3 results
    // differ from the others.
    return String.format("[   {     \"clusterInstanceIdentity\" : \"%s\","
            + "    \"serviceName\" : \"service1\","
            + "    \"entityType\" : \"testOnlyElement\","
            + "    \"filter\" : {"
            + "      \"defaultAction\" : \"accept\","
            + "      \"rules\" : [" + "        {"
            + "          \"action\" : \"discard\","
            + "          \"fields\" : [" + "            {"
            + "              \"name\" : \"foo\","
            + "              \"match\" : \"foo.*\""
            + "            }" + "          ]"
            + "        }"
            + "      ]"
            + "    }"
            + "  },"
            + "  {"
            + "     \"sourceType\" : \"NONE\","
            + "    \"entityType\" : \"testOnlyElement\","
            + "    \"filter\" : {"
            + "      \"defaultAction\" : \"accept\","
            + "      \"rules\" : [" + "        {"
            + "          \"action\" : \"discard\","
            + "          \"fields\" : [" + "            {"
            + "              \"name\" : \"foo\","
            + "              \"match\" : \"foo.*\""
            + "            }" + "          ]"
            + "        }"
            + "      ]" + "    }" + "  },"
            + "  {"
            + "     \"sourceType\" : \"S3\"," + "    \"entityType\" : \"testOnlyElement\","
            + "    \"filter\" : {"
            + "      \"defaultAction\" : \"accept\","
            + "      \"rules\" : [" + "        {"
            + "          \"action\" : \"discard\","
            + "          \"fields\" : [" + "            {"
            + "              \"name\" : \"foo\","
            + "              \"match\" : \"disallow.*\""
            + "            }" + "          ]"
            + "        }"
            + "      ]" + "    }" + "  }" + "]",
            clusterIdentity);
  }

  @Test
  public void testFilterConfig() throws Exception {
    File filterConfig = File.createTempFile("filter", ".json");
    try {
      FileUtils.write(filterConfig, getFilterConfig());

      SourceIdGenerator idGenerator = new ClusterIdBasedSourceIdGenerator();

      Source s1 = new Source(1L, "cluster1", "clusterIdentity",
          "service1", "hdfs://foo",
          SourceType.HDFS, idGenerator);
      Source s2 = new Source(2L, "cluster1", "clusterIdentity",
          "service2", "hdfs://bar", SourceType.NONE,
          idGenerator);
      // service3 matches no block by service name and IMPALA matches no block by type, so s3 falls
      // through to acceptance.
      Source s3 = new Source(3L, "cluster1", "clusterIdentity",
          "service3:", "hdfs://bar",
          SourceType.IMPALA, idGenerator);
      // Allow a given source type to be restricted
      Source s4 = new Source(4L, null, null, "S3", "S3://url",
          SourceType.S3, idGenerator);

      EntityFilters filters = new EntityFilters(filterConfig.getAbsolutePath());

      // foobar matches foo.*, so s1 is discarded by the service1 block and s2 by the NONE
      // source-type block.
      Assert.assertFalse(filters.accept(new SillyObject("foobar"), s1));
      Assert.assertFalse(filters.accept(new SillyObject("foobar"), s2));

      // For the S3 source only the disallow pattern applies, so disallowbar is discarded while
      // allowbar falls back to the accept default.
      Assert.assertFalse(filters.accept(new SillyObject("disallowbar"), s4));
      Assert.assertTrue(filters.accept(new SillyObject("allowbar"), s4));

      // Check accept for source not in filters list
      Assert.assertTrue(filters.accept(new SillyObject("foobar"), s3));

      // bar matches neither rule pattern, so the default accept applies for both sources.
      Assert.assertTrue(filters.accept(new SillyObject("bar"), s1));
      Assert.assertTrue(filters.accept(new SillyObject("bar"), s2));
    } finally {
      filterConfig.delete();
    }
  }

  @Searchable(type = "testOnlyElement")
  private static class SillyObject extends Entity {
    private final String foo;

    SillyObject(String foo) {
      this.foo = foo;
    }

    public String getFoo() {
      return foo;
    }

    @Override
    public EntityType getType() {
      return EntityType.FILE;
    }

    @Override
    public SourceType getSourceType() {
      // Fixed at NONE; in this test the outcome depends on the Source passed to accept, not on
      // this value.
      return SourceType.NONE;
    }

    @Override
    public Long getSourceId() {
      return 1L;
    }

    @Override
    public String getFileSystemPath() {
      return foo;
    }

    @Override
    public Boolean isDeleted() {
      // Only the literal value deleted counts as deleted, and none of the values used here is that
      // value.
      return foo.equals("deleted");
    }
  }
}
