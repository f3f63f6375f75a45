/*
 * Turns each facet field in a Solr response into a two-column table of facet value labels and
 * their counts, with one table per facet field in response order.
 */
package com.wellerix.nav.analytics.solr.response;

import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.groupby.FactorGroupby;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;

public class FacetFieldSolrAnalyticsResponse extends AbstractSolrAnalyticsResponseHandler<FactorGroupby>{


  public FacetFieldSolrAnalyticsResponse(Collection<FactorGroupby> groupbyColl, Metric metric,
      FieldRegistry fieldRegistry) {
    super(groupbyColl, metric, fieldRegistry);
  }

  @Override
  public Collection<DataTable> getTable(QueryResponse solrResponse) {
    int numResults = solrResponse.getFacetFields().size();
    if (numResults == 0) {
      return Lists.newArrayList();
    }
    Collection<DataTable> results = Lists.newArrayListWithExpectedSize(numResults);
    for (FacetField facetField : solrResponse.getFacetFields()) {
      DataTable table = makeTable(facetField);
      if (table != null) {
        results.add(table);
      }
    }
    return results;
  }

  private DataTable makeTable(FacetField facetField) {
    int numRows = facetField.getValueCount();
    List<String> labels = Lists.newArrayListWithExpectedSize(numRows);
    List<Long> counts = Lists.newArrayListWithExpectedSize(numRows);

    // Labels and counts grow together, so row i pairs the name and count of the same facet value.
    for (FacetField.Count row : facetField.getValues()) {
      labels.add(row.getName());
      counts.add(row.getCount());
    }

    // A facet field with no configured groupby falls back to its raw Solr field name for the label
    // column and the table name.
    FactorGroupby groupby = getGroupby(facetField.getName());
    String labelColName = (groupby == null) ? facetField.getName() : groupby.getDisplayName();

    Column<String> labelCol = new Column<String>(labelColName, labels);
    // The count column is named after the metric, so every table from one handler shares that
    // column title.
    Column<Long> countCol = new Column<Long>(getMetric().getDisplayName(), counts);
    // The table takes the label column's name, and the two columns go in as raw types because they
    // hold different element types.
    return new DataTable(labelColName, Lists.newArrayList((Column)labelCol, (Column) countCol), false);
  }
}
