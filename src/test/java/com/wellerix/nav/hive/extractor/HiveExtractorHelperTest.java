/*
 * Checks that converting a Commons MapConfiguration into a Hadoop Configuration turns a
 * list-valued property into a single string value.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.junit.Assert;
import org.junit.Test;

public class HiveExtractorHelperTest {
  /**
   * Test the conversion from a MapConfiguration
   * to a Hadoop org.apache.hadoop.conf.Configuration.
   */
  @Test
  public void testConfigFileConversionForList() {
    HiveExtractorHelper helper = HiveExtractorHelperFactory.newHelper();
    Map<String, Object> objectMap = Maps.newHashMap();
    // Arrays.asList here gets one element, the string "v1, v2", not two, so the assertion expects
    // that element back unchanged.
    List<String> multiValuedStringProp = Arrays.asList("v1, v2");
    objectMap.put("prop", multiValuedStringProp);
    MapConfiguration configMap = new MapConfiguration(objectMap);
    Configuration configuration = helper.convertConfigMapToHadoopConfig(configMap);
    Assert.assertEquals("v1, v2", configuration.get("prop"));
  }
}
