/*
 * Builds the single polling task that pulls YARN job records from the CDX importer. The
 * constructor fixes the CDX source type to CDH5 YARN jobs and passes everything else to the shared
 * CDX MapReduce factory base. getTasksInternal then bundles the managers, filters, counters, id
 * generators and importer into one context and wraps it in a CDXYarnPoller. The caller's
 * source-to-run-id map goes to the poller, which fills it later as jobs arrive rather than when
 * the task is created.
 */
package com.wellerix.nav.mapreduce.yarn;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.AbstractCDXMRExtractorFactory;
import com.wellerix.nav.mapreduce.CDXMRExtractorContext;
import com.wellerix.nav.mapreduce.JobExtractor;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extractor factory for yarn extraction with CDX.
 */
public class CDXYarnExtractorFactory extends AbstractCDXMRExtractorFactory {
  private static final Logger LOG =
      LoggerFactory.getLogger(CDXYarnExtractorFactory.class);


  public CDXYarnExtractorFactory(SourceManager sourceManager, EntityFilters filters,
                                 ExtractorStateStore stateStore,
                                 List<JobExtractor> mrExtractors,
                                 Linker linker, NavOptions options,
                                 MRIdGenerator mrIdGenerator,
                                 SequenceGenerator sequenceGenerator,
                                 EventService eventService,
                                 String cdxImporterType,
                                 CdhVersion cdhVersion,
                                 ExtractorManager extractorManager) {
    // The CDX source type is fixed here, so callers of this factory cannot choose another stream
    // type.
    super(sourceManager, filters, stateStore, mrExtractors, linker, options,
        mrIdGenerator, sequenceGenerator, eventService, cdxImporterType,
        cdhVersion, CdxSourceType.CDH5_YARN_JOBS, extractorManager);
    // A null importer type fails with IllegalArgumentException, though only after the superclass
    // constructor has already received it.
    Preconditions.checkArgument(cdxImporterType != null);
  }

  /**
   * @param sourceToExtractorRunId -- a map to be populated with the extractor run id for each
   *                               source.
   * @return a single CDX yarn polling task
   */
  @Override
  public List<Runnable> getTasksInternal(ElementManagerFactory emf,
                                         RelationManagerFactory rmf,
                                         Map<Source, String> sourceToExtractorRunId) {
    /*
     * CDX yarn extractor has to set up another polling thread than the rest of the extractors.
     */
    CDXMRExtractorContext context = new CDXMRExtractorContext(
        emf, rmf, filters, getStateStore(), mrExtractors, getCounters(),
        mrIdGenerator, getSequenceGenerator(), getOptions(), getSourceManager(),
        getCdxImporter());

    LOG.debug("Creating CDX extractor for {} service.", SourceType.YARN.name());
    // The cast makes Lists.newArrayList infer List<Runnable>. The list holds exactly one poller,
    // built on a fresh context each time this method is called.
    return Lists.newArrayList((Runnable)new CDXYarnPoller(context, sourceToExtractorRunId, getCDXStreamName()));
  }
}
