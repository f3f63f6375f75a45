/*
 * Builds the state shared by extractor factories that extend AbstractCmExtractorFactory: the
 * filters, job extractor list and id generator passed in, plus one MRCounters object that the
 * constructor creates once per class, keeps in a static reference and publishes as a JMX bean.
 * Subclasses reach the counters through getCounters.
 */
package com.wellerix.nav.mapreduce;

import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCmExtractorFactory;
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

public abstract class AbstractMRExtractorFactory
    extends AbstractCmExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(
      AbstractMRExtractorFactory.class);
  /**
   * Static, so one counters object serves every instance of this class; it is empty until a
   * constructor fills it.
   */
  private static final AtomicReference<MRCounters> COUNTERS =
      new AtomicReference<MRCounters>();

  protected final EntityFilters filters;
  protected final List<JobExtractor> mrExtractors;
  protected final MRIdGenerator mrIdGenerator;

  // Shared across instances because MBeanServer.registerMBean throws an
  // exception if the same bean name is registered twice.
  protected MRCounters getCounters() {
    // Returns null before the first construction.
    return COUNTERS.get();
  }

  protected AbstractMRExtractorFactory(SourceManager sourceManager,
      EntityFilters filters, ExtractorStateStore stateStore,
      List<JobExtractor> mrExtractors, Linker linker,
      NavOptions options, MRIdGenerator mrIdGenerator,
      SequenceGenerator sequenceGenerator, EventService eventService,
      ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager, sequenceGenerator,
        eventService, extractorManager);
    // Skips allocation when counters already exist; the compareAndSet below makes sure that when
    // several threads race here, only one instance is kept and registered.
    if (COUNTERS.get() == null) {
      MRCounters counters = new MRCounters();
      if (COUNTERS.compareAndSet(null, counters)) {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
          mbs.registerMBean(counters, new ObjectName(
              "com.wellerix.extractor:type=MRExtractorMXBean"));
        } catch (Exception ex) {
          // The error is logged and construction goes on; the stored counters remain usable
          // through getCounters.
          LOG.error("Unable to register jmx beans...");
        }
      }
    }
    this.filters = filters;
    this.mrExtractors = mrExtractors;
    this.mrIdGenerator = mrIdGenerator;
  }
}
