/*
 * Narrows the shared handler to bin groupbys and is the common parent of the range and query facet
 * handlers; it adds no behavior of its own.
 */
package com.wellerix.nav.analytics.solr.response;

import com.wellerix.nav.analytics.groupby.Bin;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.solr.FieldRegistry;

import java.util.Collection;

public abstract class BinSolrAnalyticsResponse<T extends Bin> extends AbstractSolrAnalyticsResponseHandler<T> {

  public BinSolrAnalyticsResponse(Collection<T> groupbyColl, Metric metric,
      FieldRegistry fieldRegistry) {
    super(groupbyColl, metric, fieldRegistry);
  }
}
