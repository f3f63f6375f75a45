/*
 * Context for the Oozie extractor that CmOozieExtractorShim loads by reflection. It adds one
 * source, the Oozie client URL and a fixed extractor run id to the shared context. The shim passes
 * this exact class to the reflected constructor, so changing the type breaks that lookup.
 */
package com.wellerix.nav.oozie;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.extractor.OozieCounters;
import com.wellerix.nav.oozie.extractor.OozieIdGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;

/**
 * Unlike the CDX context, each instance serves exactly one source and one run id, both fixed at
 * construction.
 */
public class CmOozieExtractorContext extends OozieExtractorContext {
  private final Source source;
  private final String oozieClientUrl;
  private final String extractorRunId;

  public CmOozieExtractorContext(ElementManagerFactory emf,
      RelationManagerFactory rmf, OozieIdGenerator oozieIdGenerator,
      SequenceGenerator sequenceGenerator, Source source,
      ExtractorStateStore stateStore, NavOptions options,
      String oozieClientUrl, String extractorRunId,
      OozieCounters counters) {
    super(emf, rmf, oozieIdGenerator, sequenceGenerator,
        stateStore, options, counters);
    this.source = source;
    this.oozieClientUrl = oozieClientUrl;
    this.extractorRunId = extractorRunId;
  }

  public Source getSource() {
    return source;
  }

  public String getOozieClientUrl() {
    return oozieClientUrl;
  }

  public String getExtractorRunId() {
    return extractorRunId;
  }
}
