/*
 * Builds the task that imports Impala query lineage. The constructor passes the shared services to
 * the base CDX factory under the Impala query lineage source type and keeps the Hive query and
 * Impala ID generators. getTasksInternal wraps the base factory's stream name, importer and
 * sequence generator together with those generators in one CDXQueryRunnable.
 */
package com.wellerix.nav.cdx.extractor;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCDXExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.impala.ImpalaIdGenerator;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDXImpalaQueryExtractorFactory extends AbstractCDXExtractorFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(CDXImpalaQueryExtractorFactory.class);

  private final SourceManager srcMgr;
  private final NavOptions options;

  private final HiveQueryIdGenerator hiveQueryIdGenerator;
  private final ImpalaIdGenerator impalaIdGenerator;

  public CDXImpalaQueryExtractorFactory(NavOptions options,
      Linker linker,
      ExtractorStateStore stateStore,
      SourceManager sm,
      SequenceGenerator sequenceGenerator,
      EventService eventService,
      HiveQueryIdGenerator hiveQueryIdGenerator,
      ImpalaIdGenerator impalaIdGenerator,
      String cdxImporterType,
      CdhVersion cdhVersion,
      ExtractorManager extractorManager
  ) {
    // The Impala query lineage source type is the only base-constructor argument chosen here.
    // Every other value is passed through from this constructor.
    super(options, linker,
        stateStore, sm,
        sequenceGenerator,
        eventService,
        cdxImporterType,
        cdhVersion,
        CdxSourceType.CDH5_IMPALA_QUERY_LINEAGE,
        extractorManager);
    this.options = options;
    this.srcMgr = sm;

    this.hiveQueryIdGenerator = hiveQueryIdGenerator;
    this.impalaIdGenerator = impalaIdGenerator;
  }

  /**
   * Returns a one-element list on every call. The argument types select the CDXQueryRunnable
   * constructor that takes an ImpalaIdGenerator and a HiveQueryIdGenerator, so the runnable's Hive
   * and HDFS generators stay null. The run-ID map is handed over as the same object, and the
   * runnable adds an entry to it for each new source.
   */
  @Override
  public List<Runnable> getTasksInternal(ElementManagerFactory emf, RelationManagerFactory rmf,
      Map<Source, String> sourceToExtractorRunId) {
    return Lists.<Runnable>newArrayList(new CDXQueryRunnable(
        getCDXStreamName(),
        getCdxImporter(),
        new CDXTransactionFactory(emf, rmf, getCdxImporter()),
        options,
        srcMgr,
        getSequenceGenerator(),
        impalaIdGenerator,
        hiveQueryIdGenerator,
        sourceToExtractorRunId));
  }

}
