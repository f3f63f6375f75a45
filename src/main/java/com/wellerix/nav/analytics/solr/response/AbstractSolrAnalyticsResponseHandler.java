/*
 * Keeps the metric and the groupby set indexed by field name, so that subclasses can match each
 * facet in a Solr response to its configured groupby through the field name the response reports.
 */
package com.wellerix.nav.analytics.solr.response;

import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.analytics.metric.Metric;
import com.wellerix.nav.analytics.solr.FieldRegistry;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public abstract class AbstractSolrAnalyticsResponseHandler<T extends Groupby> implements SolrAnalyticsResponseHandler<T> {

  protected final FieldRegistry fieldRegistry;

  /**
   * If two groupbys share a field, the one iterated later replaces the earlier one.
   */
  private final Map<String, T> fieldMap;
  private final Metric metric;

  public AbstractSolrAnalyticsResponseHandler(Collection<T> groupbyColl, Metric metric,
      FieldRegistry fieldRegistry) {
    this.metric = metric;
    this.fieldRegistry = fieldRegistry;
    fieldMap = Maps.newHashMap();
    for (T groupby : groupbyColl) {
      fieldMap.put(groupby.getField(), groupby);
    }
  }

  /**
   * Returns the map's values, so the order follows the hash map and not the input collection.
   */
  public Collection<T> getGroupby() {
    return fieldMap.values();
  }

  public Metric getMetric() {
    return metric;
  }

  /**
   * Returns null when no groupby was configured for the field.
   */
  protected T getGroupby(String fieldName) {
    return fieldMap.get(fieldName);
  }
}
