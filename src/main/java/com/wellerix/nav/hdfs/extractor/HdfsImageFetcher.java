/*
 * Places an HDFS fsimage at a local path; doImport uses it when no local fsimage location is
 * configured.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public interface HdfsImageFetcher {
  void fetchImage(CdhHadoopObjectFactory factory, String absolutePath,
                  ImmutableMap<String, String> config) throws IOException ;
}
