package com.wellerix.nav.extract;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

/**
 * The filters shipped in /filters.conf, and the boost action read from a filter configuration.
 */
public class DefaultEntityFiltersTest {

  private final Source hdfs = new Source(1L, "cluster1", "clusterIdentity", "hdfs1",
      "hdfs://nn:8020", SourceType.HDFS, new ClusterIdBasedSourceIdGenerator());

  @Test
  public void testShippedRuleBoostsTemporaryFiles() throws Exception {
    EntityFilters filters = new EntityFilters((String) null);

    HdfsElement tmp = new HdfsElement("/tmp/staging/part-0");
    Assert.assertTrue(filters.accept(tmp, hdfs));
    Assert.assertEquals(0.5f, tmp.getBoost(), 0f);

    HdfsElement data = new HdfsElement("/user/alice/data.csv");
    Assert.assertTrue(filters.accept(data, hdfs));
    Assert.assertNull(data.getBoost());
  }

  @Test(expected = JsonMappingException.class)
  public void testBoostWithoutValueIsRejected() throws Exception {
    File config = File.createTempFile("filters", ".json");
    try {
      FileUtils.write(config, "[{\"sourceType\": \"HDFS\", \"entityType\": \"fselement\","
          + " \"filter\": {\"rules\": [{\"action\": {\"type\": \"boost\"}}]}}]");
      new EntityFilters(config.getAbsolutePath());
    } finally {
      config.delete();
    }
  }

  @Searchable(type = "fselement")
  private static class HdfsElement extends Entity {
    private final String path;

    HdfsElement(String path) {
      this.path = path;
    }

    @Override
    public EntityType getType() {
      return EntityType.FILE;
    }

    @Override
    public SourceType getSourceType() {
      return SourceType.HDFS;
    }

    @Override
    public Long getSourceId() {
      return 1L;
    }

    @Override
    public String getFileSystemPath() {
      return path;
    }

    @Override
    public Boolean isDeleted() {
      return false;
    }
  }
}
