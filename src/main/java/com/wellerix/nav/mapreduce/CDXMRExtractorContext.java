package com.wellerix.nav.mapreduce;

import com.wellerix.cdx.client.CdxImporter;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.CDXTransactionFactory;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

import java.util.List;

/**
 * Context for CDX-based MR poller extractors. The transaction stored in the
 * parent context is created by a CDXTransactionFactory over the given
 * CDX importer.
 */
public class CDXMRExtractorContext extends CommonMRExtractorContext {
  /**
   * Kept only so getCdxImporter can return it; the transaction already wraps the importer.
   */
  private final CdxImporter cdxImporter;

  /**
   * Create a new context instance.
   *
   * @param cdxImporter the CDX importer backing the transaction
   */
  public CDXMRExtractorContext(ElementManagerFactory emf,
      RelationManagerFactory rmf, EntityFilters filters,
      ExtractorStateStore stateStore, List<JobExtractor> mrExtractors,
      MRCounters mrCounters, MRIdGenerator mrIdGenerator,
      SequenceGenerator sequenceGenerator, NavOptions options,
      SourceManager sourceManager, CdxImporter cdxImporter) {
    // The transaction is created once here and shared by every user of this context. All work
    // through one context therefore goes through a single transaction backed by this importer.
    super(new CDXTransactionFactory(emf, rmf, cdxImporter).createTransaction(),
        filters, stateStore, mrExtractors, mrCounters, mrIdGenerator,
        sequenceGenerator, options, sourceManager);
    this.cdxImporter = cdxImporter;
  }

  /**
   * Returns the CDX importer backing this context.
   */
  public CdxImporter getCdxImporter() {
    return cdxImporter;
  }
}
