/*
 * Builds the task that pulls Hive metastore entities from a CDX stream into Nav. The superclass
 * constructor gets the shared services plus the CDH5 Hive metastore source type. getTasksInternal
 * then joins a context, a processor, a poller over the CDX importer and stream, and a CDX
 * transaction factory into one CdxHiveRunnable.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.extract.AbstractCDXExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

public class CdxHiveExtractorManager extends AbstractCDXExtractorFactory {
  private final HiveIdGenerator hiveIdGenerator;

  public CdxHiveExtractorManager(NavOptions options,
      Linker linker, ExtractorStateStore stateStore, SourceManager srcMgr,
      SequenceGenerator sequenceGenerator, EventService eventService,
      HiveIdGenerator hiveIdGenerator, String cdxImporterType,
      CdhVersion cdhVersion, ExtractorManager extractorManager) {
    super(options, linker, stateStore, srcMgr, sequenceGenerator, eventService,
        cdxImporterType, cdhVersion, CdxSourceType.CDH5_HIVE_METASTORE,
        extractorManager);
    this.hiveIdGenerator = hiveIdGenerator;
  }

  @Override
  protected List<Runnable> getTasksInternal(ElementManagerFactory emf, RelationManagerFactory rmf, Map<Source, String> sourceToExtractorRunIdMap) {
    CdxHiveExtractorContext context = new CdxHiveExtractorContext(getSequenceGenerator(),
        hiveIdGenerator, sourceToExtractorRunIdMap, getOptions(), getSourceManager());
    int maxStateCaches = getOptions().getCDXOptions().getHMSMaxStates();
    // The processor gets the configured HMS maximum state count along with the shared state store.
    CdxHiveProcessor processor = new CdxHiveProcessor(maxStateCaches, getStateStore(), context);
    CdxHivePoller poller = new CdxHivePoller(getCdxImporter(), getOptions(), getCDXStreamName());
    CdxHiveRunnable runnable = new CdxHiveRunnable(processor, context, poller,
        getCDXStreamName(), new CDXTransactionFactory(emf, rmf, getCdxImporter()));
    // Exactly one task is returned, in an immutable list.
    return ImmutableList.<Runnable>of(runnable);
  }

}
