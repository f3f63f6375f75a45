/*
 * Pages through a Solr query lazily. hasNext calls fetch whenever the current page is used up.
 * fetch posts the query with a row count and the current cursor mark, then stores the new page.
 * next passes each document of that page to the converter. The paging state in batch, cursorMark,
 * numFound, fetched and lastBatch is shared by these calls. batch stays null until the first
 * request, which is how hasNext, fetch and getNumFound tell that nothing has been read yet. A
 * SolrServerException surfaces from any of them as an unchecked exception.
 */
package com.wellerix.nav.utils.solr;

import com.google.common.base.Function;
import com.google.common.base.Throwables;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * Iterates all results of a query, fetching batchSize documents per request with a cursor mark
 * and converting each document. The first request is sent on first use. With
 * autoAdjustBatchSize, every request after the first asks for all remaining documents (at most
 * maxBatchSize).
 */
public class SolrResultSetIterator<T> implements Iterator<T> {

  private final SolrServer solrServer;
  private final boolean isElement;
  private final SolrQuery query;
  private final int batchSize;
  private final Function<SolrDocument, T> converter;
  private final boolean autoAdjustBatchSize;
  private final int maxBatchSize;

  private Iterator<SolrDocument> batch;
  private String cursorMark;
  private long numFound;
  private long fetched;
  private boolean lastBatch;

  public SolrResultSetIterator(SolrServer solrServer, boolean isElement, SolrQuery query,
      int batchSize, Function<SolrDocument, T> converter, boolean autoAdjustBatchSize) {
    this(solrServer, isElement, query, batchSize, converter, autoAdjustBatchSize,
        Integer.MAX_VALUE);
  }

  SolrResultSetIterator(SolrServer solrServer, boolean isElement, SolrQuery query,
      int batchSize, Function<SolrDocument, T> converter, boolean autoAdjustBatchSize,
      int maxBatchSize) {
    this.solrServer = solrServer;
    this.isElement = isElement;
    this.query = query;
    this.batchSize = batchSize;
    this.converter = converter;
    this.autoAdjustBatchSize = autoAdjustBatchSize;
    this.maxBatchSize = maxBatchSize;
  }

  private void fetch() {
    int rows = batchSize;
    if (autoAdjustBatchSize && batch != null) {
      // Later requests ask for what is left, never fewer than batchSize and never more than
      // maxBatchSize. With batchSize 100, numFound 1050 and 100 fetched, rows is 950, or 500 if
      // maxBatchSize is 500. The min with an int bound keeps the long in range for the cast.
      rows = (int) Math.min(maxBatchSize, Math.max(batchSize, numFound - fetched));
    }
    AbstractResultSet.addCursorParams(query, isElement, rows, cursorMark);
    QueryResponse response;
    try {
      response = solrServer.query(query, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
    SolrDocumentList docs = response.getResults();
    numFound = docs.getNumFound();
    int size = docs.size();
    fetched += size;
    batch = docs.iterator();
    String next = response.getNextCursorMark();
    // Paging stops on a short page, once fetched reaches numFound, or when Solr returns the cursor
    // mark it was sent. With rows 100 and numFound 250, the third page of 50 is the last.
    lastBatch = size < rows || fetched >= numFound || (next != null && next.equals(cursorMark));
    if (next != null) {
      cursorMark = next;
    }
  }

  @Override
  public boolean hasNext() {
    while (batch == null || !batch.hasNext()) {
      if (batch != null && lastBatch) {
        return false;
      }
      fetch();
    }
    return true;
  }

  @Override
  public T next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return converter.apply(batch.next());
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /** The number of documents the query matches. */
  public long getNumFound() {
    // Sends the first request when nothing has been fetched yet, and keeps its page for the
    // iteration that follows.
    if (batch == null) {
      fetch();
    }
    return numFound;
  }
}
