/*
 * Builds the state shared by extractor factories that extend AbstractCDXExtractorFactory: the
 * filters, job extractor list and id generator passed in, plus one MRCounters instance that every
 * instance of this class uses. The first constructor call creates those counters, stores them in a
 * static reference and registers them with the platform MBean server, and subclasses read them
 * through getCounters.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCDXExtractorFactory;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCDXMRExtractorFactory extends
    AbstractCDXExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(
      AbstractCDXMRExtractorFactory.class);
  /**
   * Static, so all instances of this class see one counters object; it stays empty until a
   * constructor first sets it.
   */
  private static final AtomicReference<MRCounters> COUNTERS =
      new AtomicReference<MRCounters>();

  protected final EntityFilters filters;
  protected final List<JobExtractor> mrExtractors;
  protected final MRIdGenerator mrIdGenerator;

  // Shared across instances because MBeanServer.registerMBean throws an
  // exception if the same bean name is registered twice.
  protected MRCounters getCounters() {
    // Returns null if no instance of this class has been constructed yet.
    return COUNTERS.get();
  }

  protected AbstractCDXMRExtractorFactory(SourceManager sourceManager,
      EntityFilters filters, ExtractorStateStore stateStore,
      List<JobExtractor> mrExtractors, Linker linker, NavOptions options,
      MRIdGenerator mrIdGenerator, SequenceGenerator sequenceGenerator,
      EventService eventService, String cdxImporterType, CdhVersion cdhVersion,
      CdxSourceType cdxSourceType, ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager, sequenceGenerator,
        eventService, cdxImporterType, cdhVersion, cdxSourceType,
        extractorManager);
    // The null check avoids building a throwaway MRCounters on each later construction, while
    // compareAndSet settles a race: if two constructors both see null, only the winner's instance
    // is stored and registered.
    if (COUNTERS.get() == null) {
      MRCounters counters = new MRCounters();
      if (COUNTERS.compareAndSet(null, counters)) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
          mbs.registerMBean(counters, new ObjectName(
              "com.wellerix.extractor:type=MRExtractorMXBean"));
        } catch (Exception ex) {
          // A failed registration is only logged; the counters stay in the static reference, so
          // getCounters still returns them without JMX exposure.
          LOG.error("Unable to register jmx beans...");
        }
      }
    }
    this.filters = filters;
    this.mrExtractors = mrExtractors;
    this.mrIdGenerator = mrIdGenerator;
  }
}
