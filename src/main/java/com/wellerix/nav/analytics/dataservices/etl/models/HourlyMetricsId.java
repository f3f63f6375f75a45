/*
 * Serializable composite key of cluster id, date and hour for the HourlyMetrics table, with value
 * equality over all three fields. The date is copied on the way in and out, so no caller shares
 * the stored Date object.
 */
package com.wellerix.nav.analytics.dataservices.etl.models;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.io.Serializable;
import java.util.Date;

/**
 * Id class for the HourlyMetrics table.
 */
public class HourlyMetricsId implements Serializable {

  private static final long serialVersionUID = -5801752196603560980L;

  private String clusterId;
  private Date metricsDate;
  private int metricsHour;

  /**
   * Package-private no-argument constructor leaves every field unset, so getMetricsDate throws
   * NullPointerException until a date is set.
   */
  HourlyMetricsId() {
  }

  public HourlyMetricsId(String cluster, Date date, int hour) {
    this.clusterId = cluster;
    // A null date throws NullPointerException here.
    this.metricsDate = new Date(date.getTime());
    this.metricsHour = hour;
  }

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public Date getMetricsDate() {
    return new Date(metricsDate.getTime());
  }

  public void setMetricsDate(Date metricsDate) {
    this.metricsDate = new Date(metricsDate.getTime());
  }

  public int getMetricsHour() {
    return metricsHour;
  }

  public void setMetricsHour(int metricsHour) {
    this.metricsHour = metricsHour;
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal ids hash alike.
    return Objects.hashCode(clusterId, metricsDate, metricsHour);
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("EQ_UNUSUAL")
  @Override
  public boolean equals(Object obj) {
    // Present only when obj is this object or of exactly this class, so subclass instances never
    // compare equal.
    Optional<HourlyMetricsId> otherHourlyMetricsId = ObjectUtils.baseEquals(this, obj);
    return otherHourlyMetricsId.isPresent() && Objects.equal(
            this.clusterId, otherHourlyMetricsId.get().clusterId)
            && Objects.equal(this.metricsDate, otherHourlyMetricsId.get().metricsDate)
            && Objects.equal(this.metricsHour, otherHourlyMetricsId.get().metricsHour);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
            .add("clusterId", clusterId)
            .add("metricsdate", metricsDate)
            .add("metricshour", metricsHour)
            .toString();
  }
}
