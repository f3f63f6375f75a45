/*
 * Runs the Hive operation extractor by loading its class by name through the thread's context
 * class loader and invoking it by reflection. For each call extract builds a new extractor
 * instance with the run id, finds its six-argument extract method and invokes it. The result is
 * cast without a check to an Optional of a query holder and its execution. Checked exceptions are
 * rethrown wrapped as unchecked ones.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.EntityHolder;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.apache.commons.configuration.MapConfiguration;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shim class that loads and runs HiveOperationExtractor through reflection.
 */
public class HiveOperationExtractorShim {
  private static final Logger LOG = LoggerFactory.getLogger(HiveOperationExtractorShim.class);
  private final HiveIdGenerator hiveIdGenerator;
  private final SequenceGenerator sequenceGenerator;

  public HiveOperationExtractorShim(HiveIdGenerator hiveIdGenerator,
      SequenceGenerator sequenceGenerator) {
    this.hiveIdGenerator = hiveIdGenerator;
    this.sequenceGenerator = sequenceGenerator;
  }

  /**
   * Argument order differs from this method's: the reflective call passes source, then hmsSource,
   * then configuration, username and launchTime.
   */
  public Optional<Pair<EntityHolder<Operation>, OperationExecution>> extract(
      MRExtractorContext context, MapConfiguration configuration, Source source, String username, long launchTime,
      String extractorRunId, Source hmsSource) {
    Object extractor;
    Method runMethod;
    try {
      extractor = createExtractor(extractorRunId);
      runMethod = getRunMethod(extractor);
      return (Optional) runMethod.invoke(extractor, context, source, hmsSource, configuration, username,
          launchTime);
    } catch (Exception e) {
      // An exception thrown inside the extractor arrives wrapped in InvocationTargetException and
      // propagates in that form.
      throw Throwables.propagate(e);
    }
  }

  @VisibleForTesting
  Object createExtractor(String extractorRunId) {
    // The class is resolved at call time, so it must be visible to the calling thread's context
    // class loader, or a ClassNotFoundException is rethrown unchecked.
    try {
      Class<?> hiveExtractorClass =
          Thread.currentThread().getContextClassLoader()
              .loadClass("com.wellerix.nav.hive.extractor.HiveOperationExtractor");
      Constructor<?> constructor =
          hiveExtractorClass.getConstructor(HiveIdGenerator.class, SequenceGenerator.class,
              String.class);
      return constructor.newInstance(hiveIdGenerator, sequenceGenerator, extractorRunId);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  @VisibleForTesting
  Method getRunMethod(Object extractor) {
    try {
      // The method is matched on exact parameter types, including primitive long for the launch
      // time.
      return extractor.getClass().getMethod("extract",
          MRExtractorContext.class,
          Source.class,
          Source.class,
          MapConfiguration.class,
          String.class,
          long.class);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }
}
