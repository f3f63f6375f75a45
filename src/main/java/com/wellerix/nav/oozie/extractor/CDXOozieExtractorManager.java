/*
 * Plugs Oozie extraction into the CDX extractor framework for the CDH5 Oozie workflows stream. The
 * constructor passes the shared services to the base factory, creates one OozieCounters and
 * registers it as a platform MBean. Each call to getTasksInternal then builds a single
 * CDXOozieExtractor. Its context carries those counters, the base factory's importer and stream
 * name, and the caller's source-to-run-id map. Every extractor from one manager therefore reports
 * into the same counters, keyed by stream name.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCDXExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.CDXOozieExtractorContext;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDXOozieExtractorManager extends AbstractCDXExtractorFactory {
  private final OozieIdGenerator oozieIdGenerator;
  private final OozieCounters counters;

  /**
   * Output is logged under the OozieExtractorManager logger name, not this class.
   */
  private static final Logger LOG =
      LoggerFactory.getLogger(OozieExtractorManager.class);

  //CHECKSTYLE:OFF: ParameterNumber
  public CDXOozieExtractorManager(SourceManager sourceManager,
      Linker linker, ExtractorStateStore stateStore,
      NavOptions options, OozieIdGenerator oozieIdGenerator,
      SequenceGenerator sequenceGenerator,
      EventService eventService,  String cdxImporterType,
      CdhVersion cdhVersion, ExtractorManager extractorManager) {
    super(options, linker, stateStore, sourceManager,
        sequenceGenerator, eventService, cdxImporterType, cdhVersion,
        CdxSourceType.CDH5_OOZIE_WORKFLOWS, extractorManager);

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    counters = new OozieCounters();
    // Failure is only logged, and the counters still update in memory. A second manager in the
    // same JVM lands here, because JMX refuses a second MBean under the same fixed ObjectName.
    try {
      mbs.registerMBean(
          counters, new ObjectName(OozieExtractorMXBean.NAME));
    } catch (Exception ex) {
      LOG.error("Unable to register jmx beans...");
    }

    this.oozieIdGenerator = oozieIdGenerator;

    // A null importer type is rejected with IllegalArgumentException; super(...) must run first,
    // so it has already received the value.
    Preconditions.checkArgument(cdxImporterType != null);
  }

  @Override
  public List<Runnable> getTasksInternal(ElementManagerFactory emf,
      RelationManagerFactory rmf, Map<Source, String> sourceToExtractorRunId) {
    // One task per call, in a mutable list. The map is passed through as is, so run ids that the
    // extractor creates appear in the caller's map.
    return Lists.<Runnable>newArrayList(
        createExtractor(emf, rmf, sourceToExtractorRunId));
  }

  private CDXOozieExtractor createExtractor(ElementManagerFactory emf,
      RelationManagerFactory rmf, Map<Source, String> sourceToExtractorRunId) {
    LOG.debug("Creating extractor for {} service.",
        getCDXStreamName());
    return new CDXOozieExtractor(new CDXOozieExtractorContext(emf, rmf,
        oozieIdGenerator, getSequenceGenerator(),
        getStateStore(), getOptions(), counters, getCdxImporter(),
        getCDXStreamName(), sourceToExtractorRunId, getSourceManager()),
        getCDXStreamName());
  }
}
