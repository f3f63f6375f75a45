package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.extract.FsExtractorMXBean;

/**
 * Interface listing the stats that the Extractor should report via JMX.
 */
public interface HdfsExtractorMXBean extends FsExtractorMXBean {

  /**
   * JMX object name under which HdfsExtractorManager registers its HdfsCounters.
   */
  static final String NAME = "com.wellerix.extractor:type=HdfsExtractorMXBean";
}
