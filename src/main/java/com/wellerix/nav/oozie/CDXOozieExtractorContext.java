/*
 * Holds what a CDX-fed Oozie extraction run needs on top of the shared Oozie context: the importer
 * that CDXOozieExtractor polls for workflow jobs, the stream name that the manager also uses as
 * the counter key, the source-to-run-id map, and the source manager that resolves a job's source
 * id. CDXOozieExtractorManager builds one of these per extractor it creates.
 */
package com.wellerix.nav.oozie;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.extractor.OozieCounters;
import com.wellerix.nav.oozie.extractor.OozieIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

import java.util.Map;

public class CDXOozieExtractorContext extends OozieExtractorContext {
  private final CdxImporter cdxImporter;
  private final String cdxStreamName;
  /**
   * The map is kept by reference, not copied, so run ids that the extractor adds for new sources
   * land in the map the manager's caller passed in.
   */
  private Map<Source, String> sourceToExtractorRunId;
  private SourceManager sourceManager;

  //CHECKSTYLE:OFF: ParameterNumber
  public CDXOozieExtractorContext(ElementManagerFactory emf,
      RelationManagerFactory rmf, OozieIdGenerator oozieIdGenerator,
      SequenceGenerator sequenceGenerator,
      ExtractorStateStore stateStore, NavOptions options,
      OozieCounters counters, CdxImporter cdxImporter, String cdxStreamName, Map<Source, String> sourceToExtractorRunId,
      SourceManager sourceManager) {
    super(emf, rmf, oozieIdGenerator, sequenceGenerator,
        stateStore, options, counters);
    this.cdxImporter = cdxImporter;
    this.cdxStreamName = cdxStreamName;
    this.sourceToExtractorRunId = sourceToExtractorRunId;
    this.sourceManager = sourceManager;
  }

  public CdxImporter getCDXImporter() {
    return cdxImporter;
  }

  public String getCDXStreamName() {
    return cdxStreamName;
  }

  /**
   * Returns the live map. CDXOozieExtractor.getExtractionRunId both reads it and puts into it, so
   * each source keeps one run id for as long as this map is shared.
   */
  public Map<Source, String> getSourceToExtractorRunId() {
    return sourceToExtractorRunId;
  }

  public SourceManager getSourceManager() {
    return sourceManager;
  }
}
