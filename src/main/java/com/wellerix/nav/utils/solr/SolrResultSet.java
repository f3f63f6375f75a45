/*
 * Makes a query's matching documents iterable by passing the server, query and batch settings to a
 * new SolrResultSetIterator on each iterator() call; that iterator does the paging. The shorter
 * constructors fill in a batch of 1024, no automatic adjustment and Integer.MAX_VALUE as the upper
 * bound.
 */
package com.wellerix.nav.utils.solr;

import com.google.common.base.Functions;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.SolrDocument;

/**
 * All documents a query matches, read in batches with a cursor mark; each iterator() starts a
 * new pass over the results.
 */
public class SolrResultSet extends AbstractResultSet<SolrDocument> {

  private static final int DEFAULT_BATCH_SIZE = 1024;

  /**
   * Handed to the iterator; in addCursorParams this flag picks the entity sort fields over the
   * relation one.
   */
  private final boolean isElement;
  private final boolean autoAdjustBatchSize;
  private final int maxBatchSize;

  public SolrResultSet(SolrServer solrServer, boolean isElement, SolrQuery query) {
    this(solrServer, isElement, query, DEFAULT_BATCH_SIZE);
  }

  public SolrResultSet(SolrServer solrServer, boolean isElement, SolrQuery query,
      int batchSize) {
    this(solrServer, isElement, query, batchSize, false);
  }

  public SolrResultSet(SolrServer solrServer, boolean isElement, SolrQuery query,
      int batchSize, boolean autoAdjustBatchSize) {
    this(solrServer, isElement, query, batchSize, autoAdjustBatchSize, Integer.MAX_VALUE);
  }

  /** An adjusted batch asks for at most maxBatchSize documents. */
  public SolrResultSet(SolrServer solrServer, boolean isElement, SolrQuery query,
      int batchSize, boolean autoAdjustBatchSize, int maxBatchSize) {
    super(solrServer, query, batchSize);
    this.isElement = isElement;
    this.autoAdjustBatchSize = autoAdjustBatchSize;
    this.maxBatchSize = maxBatchSize;
  }

  @Override
  public SolrResultSetIterator<SolrDocument> iterator() {
    // The identity function passes each SolrDocument through unchanged, as this set yields raw
    // documents.
    return new SolrResultSetIterator<SolrDocument>(solrServer, isElement, query, numDocsToFetch,
        Functions.<SolrDocument>identity(), autoAdjustBatchSize, maxBatchSize);
  }
}
