/*
 * Converts Solr range facets for regular bins into count tables, one per range facet in response
 * order. Each table lists an optional before bucket, then every range Solr returned, then an
 * optional after bucket. Whether the outer buckets appear depends on the bin's other option.
 */
package com.wellerix.nav.analytics.solr.response;

import com.wellerix.nav.analytics.Column;
import com.wellerix.nav.analytics.DataTable;
import com.wellerix.nav.analytics.groupby.OtherBinOption;
import com.wellerix.nav.analytics.groupby.RegularBin;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;

public class FacetRangeSolrAnalyticsResponse extends BinSolrAnalyticsResponse<RegularBin> {

  public FacetRangeSolrAnalyticsResponse(Collection<RegularBin> groupbyColl, Metric metric,
      FieldRegistry fieldRegistry) {
    super(groupbyColl, metric, fieldRegistry);
  }

  @Override
  public Collection<DataTable> getTable(QueryResponse solrResponse) {
    int numResults = solrResponse.getFacetRanges().size();
    if (numResults == 0) {
      return Lists.newArrayList();
    }
    Collection<DataTable> results = Lists.newArrayListWithExpectedSize(numResults);
    for (RangeFacet rangeFacet : solrResponse.getFacetRanges()) {
      // A range facet on a field with no configured bin gives null here, which makeTable rejects
      // with a NullPointerException.
      DataTable table = makeTable(rangeFacet, getGroupby(rangeFacet.getName()));
      if (table != null) {
        results.add(table);
      }
    }
    return results;
  }

  private DataTable makeTable(RangeFacet rangeFacet, RegularBin bin) {
    Preconditions.checkNotNull(bin);

    int numBins = rangeFacet.getCounts().size();

    // ALL turns on both the before and the after buckets.
    boolean before = (bin.getOther() == OtherBinOption.BEFORE
        || bin.getOther() == OtherBinOption.ALL);
    boolean after = (bin.getOther() == OtherBinOption.AFTER || bin.getOther() == OtherBinOption.ALL);

    // Two extra slots leave room for the optional before and after rows.
    List<String> labels = Lists.newArrayListWithExpectedSize(numBins + 2);
    List<Long> counts = Lists.newArrayListWithExpectedSize(numBins + 2);

    // The before row is added only when the bin asks for it and Solr reported a value, and it gets
    // a null label.
    if (before && rangeFacet.getBefore() != null) {
      labels.add(null);
      counts.add(rangeFacet.getBefore().longValue());
    }
    List<RangeFacet.Count> facetCounts = rangeFacet.getCounts();
    for (RangeFacet.Count count : facetCounts) {
      // Each regular range is labeled with the value string from Solr's count entry.
      labels.add(count.getValue());
      counts.add(Long.valueOf(count.getCount()));
    }

    if (after && rangeFacet.getAfter() != null) {
      // The after row is labeled with the bin's stop value, which marks the counts at or past the
      // end of the range.
      labels.add(bin.getStop().toString());
      counts.add(Long.valueOf(rangeFacet.getAfter().longValue()));
    }

    String labelColName = bin.getDisplayName();

    Column<String> labelCol = new Column<String>(labelColName, labels);
    Column<Long> countCol = new Column<Long>(getMetric().getDisplayName(), counts);
    return new DataTable(bin.getDisplayName(), Lists.newArrayList((Column) labelCol,
        (Column) countCol), false);
  }
}
