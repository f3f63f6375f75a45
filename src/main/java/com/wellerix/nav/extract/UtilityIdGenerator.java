package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.utils.MD5IdGenerator;
import com.google.common.annotations.VisibleForTesting;

public class UtilityIdGenerator extends MD5IdGenerator {
  public String generateLinkerElementIdentity(Source source, String line) {
    return generateIdentity(new String[] { source.getIdentity(), line });

  }

  public String generateStateStoreIdentity(String... key) {
    return generateIdentity(key);
  }

  @VisibleForTesting
  protected static final String EXTRACTOR_RUN_ID_PARTS_SEPARATOR = "##";

  /**
   * Builds an extractor run id of format SourceId##ExtractorRunIteration.
   */
  @VisibleForTesting
  public static String buildExtractorRunId(Source source, Long iteration) {
    // For example, source id 12 and iteration 3 give "12##3".
    return source.getId() + EXTRACTOR_RUN_ID_PARTS_SEPARATOR
        + iteration;
  }

  /**
   * The extractor run id of the source's current (stored) iteration.
   */
  public static String generateCurrentExtractorRunId(Source source) {
    return buildExtractorRunId(source, source.getSourceExtractIteration());
  }

  /**
   * Builds the next extractor run id for a given source
   */
  public static String getNextExtractorRunId(Source source) {
    Long iteration = source.getSourceExtractIteration();
    // A source with no recorded iteration starts at 1. Otherwise the next run is the stored
    // iteration plus one. Nothing is stored here.
    if (iteration == null) {
      iteration = 1L;
    } else {
      iteration = iteration + 1;
    }
    return buildExtractorRunId(source, iteration);
  }
}
