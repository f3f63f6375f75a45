/*
 * Checks that EntityFilters rejects, with a JsonMappingException, a configuration file whose boost
 * action has a type but no value.
 */
package com.wellerix.nav.extract;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The boost action read from a filter configuration.
 */
public class DefaultEntityFiltersTest {

  @Test(expected = JsonMappingException.class)
  public void testBoostWithoutValueIsRejected() throws Exception {
    File config = File.createTempFile("filters", ".json");
    try {
      FileUtils.write(config, "[{\"sourceType\": \"HDFS\", \"entityType\": \"fselement\","
          + " \"filter\": {\"rules\": [{\"action\": {\"type\": \"boost\"}}]}}]");
      // The file is loaded in the constructor, so the expected exception comes from this line, and
      // the finally block still deletes the file.
      new EntityFilters(config.getAbsolutePath());
    } finally {
      config.delete();
    }
  }
}
