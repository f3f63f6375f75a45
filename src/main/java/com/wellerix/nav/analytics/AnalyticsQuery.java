package com.wellerix.nav.analytics;

import com.wellerix.nav.analytics.filter.Filter;
import com.wellerix.nav.analytics.groupby.Groupby;
import com.wellerix.nav.analytics.metric.Metric;

import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

/**
 * An analytics query: over the data of source ("entities" for the extracted entities, an audit
 * event table for the audit server), the rows meeting filters, either the select fields of each
 * row or the metrics of each group-by group; top bounds the rows returned and cursor carries where
 * an earlier read of the same data stopped. Absent collections are empty.
 */
public class AnalyticsQuery {

  @NotNull
  private String source;
  private Collection<Select> select;
  private Collection<Groupby> groupby;
  private Collection<Metric> metrics;
  private Collection<Filter> filters;
  private TopLimit top;
  private DataTable cursor;

  AnalyticsQuery() {
  }

  @SuppressWarnings("unchecked")
  public AnalyticsQuery(String source, Collection<Select> select,
      Collection<? extends Groupby> groupby, Collection<Metric> metrics,
      Collection<? extends Filter> filters, TopLimit top, DataTable cursor) {
    this.source = source;
    this.select = select;
    this.groupby = (Collection<Groupby>) groupby;
    this.metrics = metrics;
    this.filters = (Collection<Filter>) filters;
    this.top = top;
    this.cursor = cursor;
  }

  public String getSource() {
    return source;
  }

  public Collection<Select> getSelect() {
    return emptyIfNull(select);
  }

  public Collection<Groupby> getGroupby() {
    return emptyIfNull(groupby);
  }

  public Collection<Metric> getMetrics() {
    return emptyIfNull(metrics);
  }

  public Collection<Filter> getFilters() {
    return emptyIfNull(filters);
  }

  public TopLimit getTop() {
    return top;
  }

  public DataTable getCursor() {
    return cursor;
  }

  private static <T> Collection<T> emptyIfNull(Collection<T> c) {
    return c == null ? Collections.<T>emptyList() : c;
  }
}
