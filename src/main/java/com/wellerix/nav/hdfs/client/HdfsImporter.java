package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.server.NavOptions;

import java.io.IOException;

/**
 * A class to faciliate importing metadata from HDFS related sources like fsimage file
 * Subclasses provide different semantics for the doImport methods
 * Some subclasses may throw an EditLogsUnavailableException to revert to the bulk importer.
 */
public abstract class HdfsImporter {
  protected final HdfsExtractorContext context;

  public HdfsImporter(HdfsExtractorContext context) {
    this.context = context;
  }

  /**
   * Returns the next transaction id. HdfsExtractor saves it as state.nextTxId and passes it back
   * as startTxId on the next run, where a value above zero selects incremental import. The bulk
   * import always gets 0.
   */
  public abstract long doImport(long startTxId, final String nameService,
                                HadoopConfiguration config,
                                NavOptions options,
                                HdfsExtractorState state) throws IOException, EditLogsUnavailableException;
}
