/*
 * Holds the shared state for a Hive query extraction run. It keeps everything the push-extractor
 * base context holds, plus a query identity generator and the source manager, both fixed at
 * construction and exposed through getters.
 */
package com.wellerix.nav.hive.hivequeryextractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.extractor.PushExtractorContext;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

/**
 * Context for a Hive query extractor.
 */
public class CDXHiveQueryExtractorContext extends PushExtractorContext {

  private final HiveQueryIdGenerator hiveQueryIdGenerator;
  private final SourceManager sourceManager;

  public CDXHiveQueryExtractorContext(
      HiveQueryIdGenerator hiveQueryIdGenerator,
      HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator,
      Source pushExtractorSource,
      Source hiveSource,
      NavOptions options,
      String extractorRunId,
      SourceManager sourceManager) {
    // The base constructor takes the Hive identity generator last, so the arguments are passed in
    // a different order from this constructor's own parameters.
    super(sequenceGenerator, pushExtractorSource, hiveSource, options,
        extractorRunId, hiveIdGenerator);
    this.sourceManager = sourceManager;
    this.hiveQueryIdGenerator = hiveQueryIdGenerator;
  }

  public HiveQueryIdGenerator getHiveQueryIdGenerator() {
    return hiveQueryIdGenerator;
  }

  public SourceManager getSourceManager() {
    return sourceManager;
  }

}
