/*
 * Base type for HDFS extractors, which implement doImport and share the context and an
 * extended-attribute helper chosen from the context's full CDH version. The static helpers turn
 * the service configuration into a Hadoop Configuration and pick the file system URI from that
 * configuration.
 */
package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.HdfsImageFetcher;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

public abstract class HdfsExtractor {

  protected final HdfsExtractorContext context;
  protected final AbstractXAttrUtil xAttrUtil;

  public HdfsExtractor(HdfsExtractorContext context) {
    this.context = context;
    // orNull leaves xAttrUtil null when no helper is returned for this version, so subclasses must
    // check it before use.
    this.xAttrUtil = HdfsExtractorUtils.newXAttrHelper(context.getCdhFullVersion()).orNull();
  }

  public abstract long doImport(long usn, String root, HadoopConfiguration config, HdfsExtractorState state,
      HdfsImageFetcher imageFetcher) throws IOException;

  /** The service's configuration as Hadoop's, over Hadoop's defaults. */
  protected static Configuration toHadoopConf(HadoopConfiguration config) {
    Configuration conf = new Configuration();
    // Each service entry is set after the defaults load, so it overrides any default with the same
    // key.
    for (Map.Entry<String, String> e : config.asStringMap().entrySet()) {
      conf.set(e.getKey(), e.getValue());
    }
    return conf;
  }

  /** The file system of the name service, or the configuration's default one. */
  protected static URI fileSystemUri(String nameService, Configuration conf) {
    return nameService != null ? URI.create("hdfs://" + nameService)
        : FileSystem.getDefaultUri(conf);
  }
}
