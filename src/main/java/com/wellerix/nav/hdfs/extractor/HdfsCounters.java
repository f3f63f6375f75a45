/*
 * An HDFS-specific FsCounters that is exposed through HdfsExtractorMXBean.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.extract.FsCounters;

public class HdfsCounters extends FsCounters implements HdfsExtractorMXBean {
}
