/*
 * Builds the task that imports Hive query lineage. The constructor passes the shared services to
 * the base CDX factory under the Hive query lineage source type and keeps the Hive and Hive query
 * ID generators. getTasksInternal then combines the base factory's stream name, importer and
 * sequence generator with those generators in a single CDXQueryRunnable.
 */
package com.wellerix.nav.cdx.extractor;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCDXExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hive.extractor.HiveIdGenerator;
import com.wellerix.nav.hive.hivequeryextractor.HiveQueryIdGenerator;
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

public class CDXHiveQueryExtractorFactory extends AbstractCDXExtractorFactory {

  private static final Logger LOG =
      LoggerFactory.getLogger(CDXHiveQueryExtractorFactory.class);

  private final SourceManager srcMgr;
  private final NavOptions options;

  private final HiveQueryIdGenerator hiveQueryIdGenerator;
  private final HiveIdGenerator hiveIdGenerator;

  public CDXHiveQueryExtractorFactory(NavOptions options,
      Linker linker,
      ExtractorStateStore stateStore,
      SourceManager sm,
      SequenceGenerator sequenceGenerator,
      EventService eventService,
      HiveIdGenerator hiveIdGenerator,
      HiveQueryIdGenerator hiveQueryIdGenerator,
      String cdxImporterType,
      CdhVersion cdhVersion,
      ExtractorManager extractorManager
  ) {
    // The Hive query lineage source type is the only base-constructor argument this factory
    // chooses itself. Every other argument comes unchanged from this constructor's parameters.
    super(options, linker,
        stateStore, sm,
        sequenceGenerator,
        eventService,
        cdxImporterType,
        cdhVersion,
        CdxSourceType.CDH5_HIVE_QUERY_LINEAGE,
        extractorManager);
    this.options = options;
    this.srcMgr = sm;

    // A null importer type fails with IllegalArgumentException. The check runs after super, so the
    // base constructor has already received the value.
    Preconditions.checkArgument(cdxImporterType != null);

    this.hiveQueryIdGenerator = hiveQueryIdGenerator;
    this.hiveIdGenerator = hiveIdGenerator;
  }

  /**
   * Returns a one-element list on every call. The argument types select the CDXQueryRunnable
   * constructor that takes a HiveIdGenerator and a HiveQueryIdGenerator, which leaves the
   * runnable's Impala and HDFS generators null. The run-ID map is passed on as the same object,
   * and the runnable adds an entry to it for each source it has not seen before.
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
        hiveQueryIdGenerator,
        sourceToExtractorRunId));
  }
}
