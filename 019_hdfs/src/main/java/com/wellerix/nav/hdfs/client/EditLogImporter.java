package com.wellerix.nav.hdfs.client;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.hdfs.HdfsExtractorContext;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.server.NavOptions;

import java.io.IOException;

/**
 * Incremental import from the NameNode's edit log; when the edits cannot be read, it raises
 * EditLogsUnavailableException so that a bulk import runs instead.
 */
public class EditLogImporter extends HdfsImporter {

  public EditLogImporter(HdfsExtractorContext context) {
    super(context);
  }

  @Override
  public long doImport(long startTxId, String nameService, HadoopConfiguration config,
      NavOptions options, HdfsExtractorState state) throws IOException {
    try {
      return new EditLogExtractor(context).doImport(startTxId, nameService, config, state, null);
    } catch (ExtractionFailureException e) {
      throw new EditLogsUnavailableException(e.getMessage(), e);
    }
  }
}
