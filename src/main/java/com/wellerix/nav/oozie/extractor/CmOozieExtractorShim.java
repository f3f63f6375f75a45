/*
 * Runs the Oozie extractor, obtained by reflection, with reporting around it. run marks start on
 * the context's reporter, then loads and constructs OozieExtractor through the thread's context
 * class loader with the CmOozieExtractorContext. After running it, run marks success or failure,
 * and the reporter's figures go into the shared counters under counterName whatever the outcome.
 * Unlike CDXOozieExtractor, which logs and returns, the shim rethrows failures after marking them.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.oozie.CmOozieExtractorContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.lang.reflect.Constructor;

public class CmOozieExtractorShim implements Runnable {
  private final CmOozieExtractorContext context;
  private final OozieExtractorReporter reporter;
  private final OozieCounters counters;
  private final String counterName;

  public CmOozieExtractorShim(CmOozieExtractorContext context,
      String counterName) {
    this.context = context;
    this.counters = context.getCounters();
    this.reporter = context.getReporter();
    this.counterName = counterName;
  }

  @Override
  public void run() {
    reporter.markStart();
    try {
      Runnable extractor = createExtractor();
      extractor.run();
      reporter.markEnd(true);
    } catch (Exception e) {
      reporter.markEnd(false);
      // Rethrows runtime exceptions as is and wraps checked ones in RuntimeException. Errors
      // escape the catch without markEnd, but the finally block still updates the counters.
      Throwables.propagate(e);
    } finally {
      counters.updateCounters(counterName, reporter);
    }
  }

  /**
   * Loads the Oozie extractor through the context class loader and
   * instantiates it with this shim's context.
   */
  @VisibleForTesting
  Runnable createExtractor() {
    try {
      // The unchecked cast relies on the loaded class being a Runnable. A missing class gives
      // ClassNotFoundException, which is wrapped and rethrown.
      Class<? extends Runnable> oozieExtractorClass =
          (Class<? extends Runnable>) Thread.currentThread().
            getContextClassLoader().loadClass(
                "com.wellerix.nav.oozie.extractor.OozieExtractor");

      // getConstructor finds only a public constructor taking exactly CmOozieExtractorContext;
      // otherwise NoSuchMethodException is propagated.
      Constructor<? extends Runnable> constructor =
          oozieExtractorClass.
            getConstructor(CmOozieExtractorContext.class);

      return constructor.newInstance(context);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }
}
