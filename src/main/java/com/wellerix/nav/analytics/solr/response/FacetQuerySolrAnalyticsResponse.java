/*
 * Builds count tables for irregular bins from Solr facet query results. If there is one groupby
 * and the labels have no "##" separator, the whole facet query map becomes one table. Otherwise
 * each key is split at the first "##" into a field and a range label, the counts are grouped by
 * field, and each group becomes a table for that field's groupby. Rows follow the bin's edge
 * order, with a BEFORE bucket first.
 */
package com.wellerix.nav.analytics.solr.response;

import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.groupby.IrregularBin;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.response.QueryResponse;

public class FacetQuerySolrAnalyticsResponse extends BinSolrAnalyticsResponse<IrregularBin> {

  public FacetQuerySolrAnalyticsResponse(Collection<IrregularBin> groupbyColl, Metric metric,
      FieldRegistry fieldRegistry) {
    super(groupbyColl, metric, fieldRegistry);
  }

  @Override
  public Collection<DataTable> getTable(QueryResponse solrResponse) {
    int numResults = solrResponse.getFacetQuery().size();
    if (numResults == 0) {
      return Lists.newArrayList();
    }

    // just 1 groupby with unprefixed labels --> easy
    if (getGroupby().size() == 1
        && !Iterables.getFirst(solrResponse.getFacetQuery().keySet(), "").contains("##")) {
      IrregularBin bin = Iterables.getOnlyElement(getGroupby());
      return Lists.newArrayList(makeTable(solrResponse.getFacetQuery(), bin));
    } else {
      Collection<DataTable> results = Lists.newArrayListWithExpectedSize(numResults);
      // For example, {"price##BEFORE":3, "price##10":5} becomes {"price":{"BEFORE":3, "10":5}}.
      Map<String, Map<String, Integer>> queriesByField = sortResponse(solrResponse.getFacetQuery());
      for (Map.Entry<String, Map<String, Integer>> entry : queriesByField.entrySet()) {
        // A field with no configured groupby gives null here, which makeTable rejects with a
        // NullPointerException.
        DataTable table = makeTable(entry.getValue(), getGroupby(entry.getKey()));
        if (table != null) {
          results.add(table);
        }
      }
      return results;
    }
  }

  /**
   * Groups the facet query counts by field name, keyed within each field by range label.
   */
  private Map<String, Map<String, Integer>> sortResponse(Map<String, Integer> facetQuery) {
    Map<String, Map<String, Integer>> sorted = Maps.newHashMap();
    // Reused as an output buffer on every pass, and splitLabel overwrites both slots each time.
    String[] parts = new String[2];
    for (Map.Entry<String, Integer> query : facetQuery.entrySet()) {
      splitLabel(query.getKey(), parts);
      Map<String, Integer> curr = sorted.get(parts[0]);
      if (curr == null) {
        curr = Maps.newHashMap();
        sorted.put(parts[0], curr);
      }
      // If a range label repeats within a field, the last count read wins.
      curr.put(parts[1], query.getValue());
    }
    return sorted;
  }

  /**
   * Breaks the "Numeric Range Queries as Facets" label from Solr into a field and a range.
   */
  private void splitLabel(String key, String[] parts) {
    int separatorIndex = key.indexOf("##");
    // The separator must exist and must not start the key, so the field part is never empty;
    // otherwise an IllegalArgumentException is thrown.
    Preconditions.checkArgument(separatorIndex > 0);
    parts[0] = key.substring(0, separatorIndex);
    // Everything after the first "##" is the range, so "a##b##c" gives field "a" and range "b##c".
    parts[1] = key.substring(separatorIndex + "##".length());
  }

  private DataTable makeTable(Map<String, Integer> facetQuerySet, IrregularBin groupby) {
    Preconditions.checkNotNull(groupby);
    int numRows = facetQuerySet.size();
    List<String> labels = Lists.newArrayListWithExpectedSize(numRows);
    List<Long> counts = Lists.newArrayListWithExpectedSize(numRows);

    // The BEFORE bin, if present, goes first.
    if (facetQuerySet.containsKey("BEFORE")) {
      // The BEFORE row has a null label, since it has no lower edge.
      labels.add(null);
      counts.add(Long.valueOf(facetQuerySet.get("BEFORE")));
    }

    // Everything else is between, so we add it in order.
    for (Object e : groupby.getEdges()) {
      String curr = e.toString();
      if (facetQuerySet.containsKey(curr)) {
        labels.add(curr);
        counts.add(Long.valueOf(facetQuerySet.get(curr)));
      }
    }

    String labelColName = groupby.getDisplayName();

    Column<String> labelCol = new Column<String>(labelColName, labels);
    Column<Long> countCol = new Column<Long>(getMetric().getDisplayName(), counts);
    return new DataTable(labelColName, Lists.newArrayList((Column)labelCol, (Column) countCol), false);
  }
}
