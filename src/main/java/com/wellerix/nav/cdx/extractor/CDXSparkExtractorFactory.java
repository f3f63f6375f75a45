/*
 * Builds the task that imports Spark lineage. The constructor passes shared services to the base
 * CDX factory under the Spark lineage source type, with null as the third argument, and keeps the
 * Hive and HDFS ID generators. getTasksInternal then wraps the base factory's stream name,
 * importer and sequence generator with those generators in one CDXQueryRunnable.
 */
package com.wellerix.nav.cdx.extractor;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCDXExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CDXTransactionFactory;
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

public class CDXSparkExtractorFactory extends AbstractCDXExtractorFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(CDXSparkExtractorFactory.class);

  private final SourceManager srcMgr;
  private final NavOptions options;

  private final HiveIdGenerator hiveIdGenerator;
  private final HdfsIdGenerator hdfsIdGenerator;

  public CDXSparkExtractorFactory(NavOptions options,
      Linker linker,
      SourceManager sm,
      SequenceGenerator sequenceGenerator,
      EventService eventService,
      HiveIdGenerator hiveIdGenerator,
      HdfsIdGenerator hdfsIdGenerator,
      String cdxImporterType,
      CdhVersion cdhVersion,
      ExtractorManager extractorManager
  ) {
    // The Spark lineage source type is chosen here, and the third argument is null where the Hive
    // and Impala factories pass a state store. Every other value comes from this constructor's
    // parameters.
    super(options, linker,
        null, sm,
        sequenceGenerator,
        eventService,
        cdxImporterType,
        cdhVersion,
        CdxSourceType.CDH5_SPARK_LINEAGE,
        extractorManager);
    this.options = options;
    this.srcMgr = sm;

    // A null importer type fails with IllegalArgumentException after the base constructor has
    // already received it.
    Preconditions.checkArgument(cdxImporterType != null);

    this.hiveIdGenerator = hiveIdGenerator;
    this.hdfsIdGenerator = hdfsIdGenerator;
  }

  /**
   * Returns a one-element list on every call. The argument types select the CDXQueryRunnable
   * constructor that takes a HiveIdGenerator and an HdfsIdGenerator, leaving the Impala and Hive
   * query generators null. The run-ID map is passed on as the same object, and the runnable adds
   * entries to it for new sources.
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
        hiveIdGenerator,
        hdfsIdGenerator,
        sourceToExtractorRunId));
  }
}
