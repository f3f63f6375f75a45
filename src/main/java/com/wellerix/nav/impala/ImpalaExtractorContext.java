/*
 * Carries the shared state for one Impala extraction run: the push-extractor settings kept by the
 * parent class, plus the Impala identity generator. The Impala source becomes the push source and
 * the second source must be of Hive type, otherwise construction fails with
 * IllegalArgumentException.
 */
package com.wellerix.nav.impala;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.extractor.PushExtractorContext;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;

public class ImpalaExtractorContext extends PushExtractorContext {
  private final ImpalaIdGenerator impalaIdGenerator;

  public ImpalaExtractorContext(
      ImpalaIdGenerator impalaIdGenerator,
      HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator,
      Source impalaSource,
      Source hiveSource,
      NavOptions options,
      String extractorRunId) {
    super(sequenceGenerator, impalaSource, hiveSource, options,
        extractorRunId, hiveIdGenerator);
    this.impalaIdGenerator = impalaIdGenerator;
    // The Hive source is required because the Impala flow relations record their endpoints with
    // the Hive source's type and id.
    Preconditions.checkArgument(SourceType.HIVE.equals(hiveSource.getSourceType()));
  }

  public ImpalaIdGenerator getImpalaIdGenerator() {
    return impalaIdGenerator;
  }

}
