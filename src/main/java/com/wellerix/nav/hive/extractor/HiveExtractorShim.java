/*
 * Runs one Hive extraction as a Runnable. It times the run with the context's reporter, takes the
 * scheduler's HMS lock, builds the extractor class selected by an option and runs it, then
 * releases the lock and pushes the reporter into the shared counters.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.HiveExtractorContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.lang.reflect.Constructor;

/**
 * Shim class for the Hive extractor. Loads the configured extractor via reflection and
 * runs it while holding the HMS extractor lock.
 */
public class HiveExtractorShim implements Runnable {
  private final HiveExtractorContext context;
  private final HiveCounters counters;
  private final HiveExtractorReporter reporter;

  public HiveExtractorShim(HiveExtractorContext hiveExtractorContext) {
    this.context = hiveExtractorContext;
    this.counters = hiveExtractorContext.getCounters();
    this.reporter = hiveExtractorContext.getReporter();
  }

  @Override
  public void run() {
    // Timing starts before the lock is requested, so any time spent waiting for the lock counts
    // toward the duration.
    reporter.markStart();
    try {
      // Acquire the HMS extractor lock to prevent concurrent extractions running meanwhile.
      context.getSchedulerState().acquireHmsExtractorLock();
      Runnable extractor = createExtractor();
      extractor.run();
      reporter.markEnd(true);
    } catch (Exception e) {
      reporter.markEnd(false);
      // Checked exceptions are rethrown wrapped in a RuntimeException, and runtime exceptions are
      // rethrown unchanged. An Error is not caught here, so markEnd is skipped, but the finally
      // block still runs.
      throw Throwables.propagate(e);
    } finally {
      context.getSchedulerState().releaseHmsExtractorLock();
      // Counters are updated after every run, whether it succeeded or failed, keyed by the
      // source's original name.
      counters.updateCounters(context.getSource().getOriginalName(), reporter);
    }
  }

  @VisibleForTesting
  Runnable createExtractor() {
    try {
      Class<? extends Runnable> hiveExtractorClass = null;
      // The incremental-extraction option selects which of the two class names is loaded through
      // the context class loader. The chosen class needs a public constructor taking
      // HiveExtractorContext; if it is missing, the reflection exception is rethrown wrapped.
      if (context.getOptions().getEnableHiveMetastoreIncrementalExtraction()) {
        hiveExtractorClass =
            (Class<? extends Runnable>)Thread.currentThread().getContextClassLoader()
                .loadClass("com.wellerix.nav.hive.extractor.IncrementalHMSExtractor");
      } else {
        hiveExtractorClass =
            (Class<? extends Runnable>)Thread.currentThread().getContextClassLoader()
                .loadClass("com.wellerix.nav.hive.extractor.HiveExtractor");
      }

      Constructor<? extends Runnable> constructor =
          hiveExtractorClass.getConstructor(HiveExtractorContext.class);
      return constructor.newInstance(context);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }
}
