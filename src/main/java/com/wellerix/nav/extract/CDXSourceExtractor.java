/*
 * Extractor factory for the CM_SNAPSHOT CDX source type. On each task request it takes the cluster
 * source, gives it a new extractor run id and returns a single CDXSourcePoller that reads cluster
 * snapshots from this factory's importer under that run id.
 */
package com.wellerix.nav.extract;

import com.wellerix.cdx.client.CdxSourceType;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ClusterManager;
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

public class CDXSourceExtractor extends AbstractCDXExtractorFactory {

  private static final Logger LOG = LoggerFactory.getLogger(CDXSourceExtractor.class);

  private final SourceManager srcMgr;

  private final ClusterManager clusterManager;

  private final NavOptions options;

  public CDXSourceExtractor(NavOptions options, Linker linker,
        ExtractorStateStore stateStore, SourceManager srcMgr,
        SequenceGenerator sequenceGenerator, EventService eventService,
        String cdxImporterType, CdhVersion cdhVersion,
        ClusterManager clusterManager, ExtractorManager extractorManager) {
    super(options, linker, stateStore, srcMgr, sequenceGenerator, eventService,
        cdxImporterType, cdhVersion, CdxSourceType.CM_SNAPSHOT, extractorManager);
    this.options = options;
    this.srcMgr = srcMgr;
    this.clusterManager = clusterManager;
    // A null importer type ends construction with IllegalArgumentException.
    Preconditions.checkArgument(cdxImporterType != null);
  }

  @Override
  public List<Runnable> getTasksInternal(ElementManagerFactory emf,
      RelationManagerFactory rmf, Map<Source, String> sourceToExtractorRunId) {
    // getClusterSource is called on every request, and the poller is handed only the source's id,
    // not the Source object.
    Source clusterSource= srcMgr.getClusterSource();
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(clusterSource);
    // Recording the id in the caller's map ties this run to the cluster source; the same id goes
    // to the poller, which stamps it on the relations and cluster instances it creates.
    sourceToExtractorRunId.put(clusterSource, extractorRunId);

    return Lists.<Runnable>newArrayList(
        new CDXSourcePoller(getCDXStreamName(), getCdxImporter(), srcMgr, emf,
            rmf, options, clusterManager, clusterSource.getId(), extractorRunId));
  }
}
