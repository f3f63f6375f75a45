package com.wellerix.nav.utils.solr;

import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.common.params.CursorMarkParams;

/**
 * All results of a query, read page by page with Solr's cursorMark. Cursor paging needs a sort
 * that ends with the core's unique key; the sort fields follow the schema in use.
 */
public abstract class AbstractResultSet<T> implements Iterable<T> {

  private static volatile List<String> elementSortFields =
      ImmutableList.of(SchemaField.ID.getFieldName(), SchemaField.IDENTITY.getFieldName());
  private static volatile String relationSortField = SchemaField.ID.getFieldName();

  protected final SolrServer solrServer;
  protected final SolrQuery query;
  protected final int numDocsToFetch;

  protected AbstractResultSet(SolrServer solrServer, SolrQuery query, int numDocsToFetch) {
    this.solrServer = solrServer;
    this.query = query;
    this.numDocsToFetch = numDocsToFetch;
  }

  /** Sets the cursor sort: these fields for the entity core, that one for the relation core. */
  public static void setSortFields(List<String> elementFields, String relationField) {
    elementSortFields = ImmutableList.copyOf(elementFields);
    relationSortField = relationField;
  }

  /**
   * Sets rows, the cursor mark (null starts at the beginning) and appends the cursor sort fields
   * the query does not sort on yet.
   */
  public static void addCursorParams(SolrQuery query, boolean isElement, Integer limit,
      String cursorMark) {
    if (limit != null) {
      query.setRows(limit);
    }
    query.set(CursorMarkParams.CURSOR_MARK_PARAM,
        cursorMark == null ? CursorMarkParams.CURSOR_MARK_START : cursorMark);
    List<String> fields = isElement ? elementSortFields : ImmutableList.of(relationSortField);
    for (String field : fields) {
      boolean sorted = false;
      for (SolrQuery.SortClause clause : query.getSorts()) {
        sorted |= field.equals(clause.getItem());
      }
      if (!sorted) {
        query.addSort(SolrQuery.SortClause.asc(field));
      }
    }
  }
}
