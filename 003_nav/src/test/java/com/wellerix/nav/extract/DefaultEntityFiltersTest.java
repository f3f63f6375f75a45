package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.model.FSEntity;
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

    FSEntity tmp = new FSEntity("/tmp/staging/part-0", EntityType.FILE, hdfs, "tmp1");
    Assert.assertTrue(filters.accept(tmp, hdfs));
    Assert.assertEquals(0.5f, tmp.getBoost(), 0f);

    FSEntity data = new FSEntity("/user/alice/data.csv", EntityType.FILE, hdfs, "data1");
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
}
