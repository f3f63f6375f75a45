/*
 * Fetches the fsimage through a DFSAdmin built from the factory and configuration map, writing it
 * to the given path; I/O failures propagate to the caller.
 */
package com.wellerix.nav.hdfs.extractor;

import com.wellerix.cmf.cdhclient.CdhHadoopObjectFactory;
import com.wellerix.cmf.cdhclient.common.hdfs.DFSAdmin;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;

public class HdfsImageFetcherImpl implements HdfsImageFetcher {

  @Override
  public void fetchImage(CdhHadoopObjectFactory factory, String absolutePath,
                         ImmutableMap<String, String> config) throws IOException {
    DFSAdmin admin = factory.getDFSAdmin(config);
    admin.fetchImage(absolutePath);
  }
}
