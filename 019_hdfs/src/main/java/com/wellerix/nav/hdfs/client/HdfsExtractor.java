package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.HdfsImageFetcher;

import java.io.IOException;

public abstract class HdfsExtractor {

  protected final HdfsExtractorContext context;
  protected final AbstractXAttrUtil xAttrUtil;

  public HdfsExtractor(HdfsExtractorContext context) {
    this.context = context;
    // xAttrUtil is null when newXAttrHelper returns an absent value for this CDH version, so
    // subclasses must check it before use.
    this.xAttrUtil = HdfsExtractorUtils.newXAttrHelper(context.getCdhFullVersion()).orNull();
  }

  public abstract long doImport(long usn, String root, HadoopConfiguration config, HdfsExtractorState state,
      HdfsImageFetcher imageFetcher) throws IOException;
}
