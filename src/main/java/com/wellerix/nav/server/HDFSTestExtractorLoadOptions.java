package com.wellerix.nav.server;

import com.google.common.base.Joiner;

import org.apache.commons.configuration.Configuration;

/**
 * Shape of the synthetic tree the HDFS test load extractor generates. Each value is "min,max".
 */
public class HDFSTestExtractorLoadOptions {
  private static final String DIR_DEPTH = "nav.hdfs.test_load.dir_depth";
  private static final String DIR_FANOUT = "nav.hdfs.test_load.dir_fanout";
  private static final String FILE_DIR_RATIO = "nav.hdfs.test_load.file_dir_ratio";

  private final Configuration config;

  public HDFSTestExtractorLoadOptions(NavOptions options) {
    this.config = options.getConfiguration();
  }

  /**
   * The configuration splits "min,max" at the comma; it is joined back here.
   */
  private String getRange(String key, String dflt) {
    String[] values = config.getStringArray(key);
    return values.length == 0 ? dflt : Joiner.on(",").join(values);
  }

  public String getLoadDirDepth() {
    return getRange(DIR_DEPTH, "2,2");
  }

  public String getLoadDirFanout() {
    return getRange(DIR_FANOUT, "2,2");
  }

  public String getLoadFileDirRatio() {
    return getRange(FILE_DIR_RATIO, "3,3");
  }
}
