/*
 * Parses a JSON analytics query with the API's object mapper, runs it through SolrAnalyticsHandler
 * against a mocked SolrServer, and checks both ends of that path. First it checks the SolrQuery
 * the handler posted: facet fields, range facet, limit, offset and filter. Then it checks the
 * DataTables the handler builds from the canned facet answer in solrAnswer. The stub hands back
 * one fixed QueryResponse for any params sent by POST, so the captor afterwards is the only way to
 * see what the handler built.
 */
package com.wellerix.nav.analytics.solr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.nav.analytics.AnalyticsQuery;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class SolrAnalyticsHandlerTest {

  /**
   * A FACTOR group on sourceType, a REGULAR_BIN group on size over 0 to 30 in steps of 10 with
   * "other" ALL, a count, an excluding filter on deleted, and offset 5 with limit 20; each part
   * shows up in an assertion below.
   */
  private static final String QUERY = "{\"source\":\"entities\","
      + "\"groupby\":[{\"type\":\"FACTOR\",\"field\":\"sourceType\"},"
      + "{\"type\":\"REGULAR_BIN\",\"field\":\"size\",\"displayName\":\"Size\","
      + "\"start\":0,\"stop\":30,\"step\":10,\"other\":\"ALL\"}],"
      + "\"metrics\":[{\"displayName\":\"count\",\"operation\":\"COUNT\"}],"
      + "\"filters\":[{\"type\":\"VALUE\",\"field\":\"deleted\",\"values\":[true],\"exclude\":true}],"
      + "\"top\":{\"offset\":5,\"limit\":20}}";

  /** A REST query (JSON) becomes Solr facets, and the facet counts come back as tables. */
  @Test
  public void testJsonQueryToFacetsAndTables() throws Exception {
    AnalyticsQuery query = new ApiObjectMapper().readValue(QUERY, AnalyticsQuery.class);
    SolrServer solr = mock(SolrServer.class);
    // The stub matches only POST, so a query sent any other way gets Mockito's default null
    // instead of the answer.
    when(solr.query(any(SolrParams.class), eq(SolrRequest.METHOD.POST)))
        .thenReturn(new QueryResponse(solrAnswer(), solr));
    // Deep stubs let the handler read nested option objects without each one being stubbed; they
    // answer with defaults or further mocks.
    NavOptions options = mock(NavOptions.class, Mockito.RETURNS_DEEP_STUBS);
    SolrAnalyticsHandler handler = new SolrAnalyticsHandler(solr, options);

    List<DataTable> tables = Lists.newArrayList(handler.executeQuery(query));

    ArgumentCaptor<SolrParams> sent = ArgumentCaptor.forClass(SolrParams.class);
    Mockito.verify(solr).query(sent.capture(), eq(SolrRequest.METHOD.POST));
    // The cast assumes the handler sends a SolrQuery; any other SolrParams type fails here with a
    // ClassCastException.
    SolrQuery solrQuery = (SolrQuery) sent.getValue();
    assertArrayEquals(new String[] {"sourceType"}, solrQuery.getFacetFields());
    assertArrayEquals(new String[] {"size"}, solrQuery.getParams("facet.range"));
    // The enum value ALL reaches Solr lowercased, as the per-field range parameter for size.
    assertEquals("all", solrQuery.get("f.size.facet.range.other"));
    // Offset 5 and limit 20 from "top" become the string facet parameters.
    assertEquals("20", solrQuery.get("facet.limit"));
    assertEquals("5", solrQuery.get("facet.offset"));
    // The excluding VALUE filter becomes one negated filter query over the listed values.
    assertArrayEquals(new String[] {"-deleted:(true)"}, solrQuery.getFilterQueries());

    // There is one table per groupby entry, in query order.
    assertEquals(2, tables.size());
    DataTable factor = tables.get(0);
    assertEquals("sourceType", factor.getName());
    assertEquals(Lists.newArrayList("HDFS", "HIVE"), factor.getColumn("sourceType").getData());
    // The int counts in the answer come back as Long values.
    assertEquals(Lists.newArrayList(5L, 2L), factor.getColumn("count").getData());
    DataTable bins = tables.get(1);
    assertEquals("Size", bins.getName());
    // Five rows: "before" (1) first under a null label, then bins 0, 10 and 20 with 4, 0 and 3,
    // then "after" (6) under the range end 30. "between" (7, which is 4+0+3) adds no row.
    assertEquals(5, bins.getNumRows());
    assertEquals(Lists.newArrayList(null, "0", "10", "20", "30"), bins.getColumn("Size").getData());
    assertEquals(Lists.newArrayList(1L, 4L, 0L, 3L, 6L), bins.getColumn("count").getData());
  }

  /**
   * Builds, by hand, the facet_counts section that QueryResponse parses when constructed: one
   * field facet and one range facet. The empty facet_queries and facet_dates lists keep those keys
   * present while adding no tables.
   */
  private static NamedList<Object> solrAnswer() {
    NamedList<Number> sourceType = new NamedList<Number>();
    sourceType.add("HDFS", 5);
    sourceType.add("HIVE", 2);
    NamedList<Object> fields = new NamedList<Object>();
    fields.add("sourceType", sourceType);
    NamedList<Integer> counts = new NamedList<Integer>();
    counts.add("0", 4);
    counts.add("10", 0);
    counts.add("20", 3);
    NamedList<Object> size = new NamedList<Object>();
    size.add("counts", counts);
    size.add("gap", 10L);
    size.add("start", 0L);
    size.add("end", 30L);
    size.add("before", 1);
    size.add("after", 6);
    size.add("between", 7);
    NamedList<Object> ranges = new NamedList<Object>();
    ranges.add("size", size);
    NamedList<Object> facets = new NamedList<Object>();
    facets.add("facet_queries", new NamedList<Object>());
    facets.add("facet_fields", fields);
    facets.add("facet_dates", new NamedList<Object>());
    facets.add("facet_ranges", ranges);
    NamedList<Object> answer = new NamedList<Object>();
    answer.add("facet_counts", facets);
    return answer;
  }
}
