/*
 * Exercises AbstractResultSet.addCursorParams on SolrQuery objects: the first call without a mark
 * sets the start cursor and the row count, a later call swaps in the given mark, and the key sorts
 * it adds depend on the boolean flag.
 */
package com.wellerix.nav.utils.solr;

import com.google.common.collect.ImmutableList;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.params.CursorMarkParams;
import org.junit.Assert;
import org.junit.Test;

public class AbstractResultSetTest {

  /**
   * Cursor paging needs the unique key as the last sort; the caller's own order stays first and
   * later pages add no sort twice.
   */
  @Test
  public void testCursorParamsKeepCallerSortAndAddKeyOnce() {
    SolrQuery q = new SolrQuery("*:*");
    q.addSort(SolrQuery.SortClause.desc("deleteTime"));
    AbstractResultSet.addCursorParams(q, true, 10, null);
    Assert.assertEquals(CursorMarkParams.CURSOR_MARK_START,
        q.get(CursorMarkParams.CURSOR_MARK_PARAM));
    Assert.assertEquals(Integer.valueOf(10), q.getRows());

    // A second call on the same query replaces the mark. The expected sorts show that id and
    // identity appear once each, after the caller's deleteTime sort.
    AbstractResultSet.addCursorParams(q, true, 10, "AoE");
    Assert.assertEquals("AoE", q.get(CursorMarkParams.CURSOR_MARK_PARAM));
    Assert.assertEquals(ImmutableList.of(SolrQuery.SortClause.desc("deleteTime"),
        SolrQuery.SortClause.asc("id"), SolrQuery.SortClause.asc("identity")), q.getSorts());

    SolrQuery relations = new SolrQuery("*:*");
    // With the flag false and no caller sort, only an ascending id sort is added.
    AbstractResultSet.addCursorParams(relations, false, null, null);
    Assert.assertEquals(ImmutableList.of(SolrQuery.SortClause.asc("id")), relations.getSorts());
  }
}
