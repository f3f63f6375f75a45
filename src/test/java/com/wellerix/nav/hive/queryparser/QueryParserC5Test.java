package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Tests select query parsers for Cloudera Hive version 5.
 */
@RunWith(MockitoJUnitRunner.class)
public class QueryParserC5Test extends AbstractQueryParserTest {

  @Test
  public void testSelectLateralViewQuery()
      throws Exception {

    mockTable("default", "page_ads", "pageid", "adid_list");
    /**
     * Don't prefix alias with default.page_ads since the top projection(ADID)
     * is available only in the lateral view alias. Therefore its prefix will
     * always be . in all usages.
     */
    String query =
        "SELECT pageid, adid from page_ads LATERAL VIEW OUTER explode(adid_list) " +
            "adTable AS adid";
    // adid comes from the lateral view alias, not a table, so its name has an empty database part.
    Collection<String> projectedColNames = Lists
        .newArrayList("default.page_ads.pageid", ".adTable.adid");
    Multimap<String, String> projectionDepsPerCol = ArrayListMultimap.create();
    // pageid has no entry, so it must report no projection dependencies.
    projectionDepsPerCol.put("ADID", "default.page_ads.adid_list");
    // The query has no WHERE clause, so no predicate dependencies are expected.
    Collection<String> predicateDeps = Lists.newArrayList();
    parseSelectQuery(query, projectedColNames, projectionDepsPerCol,
        predicateDeps);
  }
}
