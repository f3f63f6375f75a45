/*
 * Adapts one Solr range facet into the MetricsDataResultSet the hourly metrics service consumes.
 * Each facet bucket is turned into a row holding the day, the hour of day and the bucket's
 * document count. Rows are produced lazily by MetricsDataRowIterator as the consumer iterates. The
 * metric type and ETL status are carried through unchanged.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.solr;

import com.wellerix.nav.analytics.dataservices.DateTimeUtils;
import com.wellerix.nav.analytics.dataservices.etl.models.MetricETLStatus;
import com.wellerix.nav.analytics.dataservices.etl.services.HourlyMetricType;
import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataResultSet;
import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataRow;
import com.google.common.base.Throwables;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.solr.client.solrj.response.RangeFacet;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrMetricsDataResultSetImpl implements MetricsDataResultSet {
  private static final Logger LOG = LoggerFactory.getLogger(SolrMetricsDataResultSetImpl.class);

  /**
   * Immutable row of day start, hour of day and count for one facet bucket.
   */
  static class MetricsDataRowImpl implements  MetricsDataRow {
    private Date date;
    private int hour;
    private int value;

    public MetricsDataRowImpl(Date date, int hour, int value) {
      this.date = date;
      this.hour = hour;
      this.value = value;
    }

    @Override
    public Date getDate() {
      return date;
    }

    @Override
    public int getHour() {
      return hour;
    }

    @Override
    public long getValue() {
      // The int bucket count is widened to the long the MetricsDataRow interface expects.
      return value;
    }
  }

  /**
   * The class is both the iterator and its own Iterable, so each instance can be walked only once;
   * getMetricsData creates a fresh one per call.
   */
  static class MetricsDataRowIterator implements Iterator<MetricsDataRow>, Iterable<MetricsDataRow> {
    private Iterator countIterator;
    private SimpleDateFormat dateFormat;

    public MetricsDataRowIterator(RangeFacet facetRange) {
      this.countIterator =  facetRange.getCounts().iterator();
      this.dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      this.dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public boolean hasNext() {
      return countIterator.hasNext();
    }

    @Override
    public MetricsDataRow next() {
      RangeFacet.Count count = (RangeFacet.Count) countIterator.next();
      Date date;
      try {
        // Bucket start values arrive as UTC timestamp strings, so the formatter is fixed to GMT to
        // read them as absolute instants.
        date = dateFormat.parse(count.getValue());

        DateTime dateTime = DateTime.now();
        dateTime = dateTime.withMillis(date.getTime());

        // DateTime.now() carries the JVM default zone, and withMillis keeps it, so the hour is
        // taken in that zone. For example, a 14:00 UTC bucket yields hour 14 on a UTC server.
        int hour = dateTime.getHourOfDay();

        // The row's date is that same instant truncated by DateTimeUtils.getStartOfDay, so the
        // hour is stored separately from the day.
        dateTime = DateTimeUtils.getStartOfDay(dateTime);
        return new MetricsDataRowImpl(dateTime.toDate(), hour, count.getCount());
      } catch (ParseException e) {
        LOG.error("Error encoutnered in the parsting the value {} for {}.", count.getValue());
        Throwables.propagate(e);
      }

      return null;
    }

    @Override
    public void remove() {
      countIterator.remove();
    }

    @Override
    public Iterator<MetricsDataRow> iterator() {
      return this;
    }
  }

  private RangeFacet facetRange;
  private HourlyMetricType hourlyMetricType;
  private MetricETLStatus sourceEtlStatus;

  public SolrMetricsDataResultSetImpl(RangeFacet facetRange
      , HourlyMetricType hourlyMetricType,
      MetricETLStatus sourceEtlStatus) {
    this.facetRange = facetRange;
    this.hourlyMetricType = hourlyMetricType;
    this.sourceEtlStatus = sourceEtlStatus;
  }

  @Override
  public Iterable<MetricsDataRow> getMetricsData() {
    // Returns a new iterator on each call, so the facet's buckets can be read again from the
    // start.
    return new MetricsDataRowIterator(facetRange);
  }

  @Override
  public HourlyMetricType getHourlyMetricType() {
    return hourlyMetricType;
  }

  @Override
  public MetricETLStatus getMetricETLStatus() {
    return sourceEtlStatus;
  }
}
