/*
 * JPA entity for the NAV_METRICETLSTATUS table, with one row per source identity recording its ETL
 * state string and the date of its last load. The load date is copied on construction, get and
 * set, and a null date is kept as null.
 */
package com.wellerix.nav.analytics.dataservices.etl.models;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * ETL Status of each source type that we extract metric data from.
 */
@Entity
@Table(name = "NAV_METRICETLSTATUS")
public class MetricETLStatus {

  @Id
  private String metricIdentity;
  private Date dateOfLastLoad;
  private String etlState;

  /**
   * No-argument constructor for the persistence provider; fields stay null until they are set.
   */
  MetricETLStatus() {
  }

  public MetricETLStatus(String sourceIdentity, String crawlState, Date lastLoad) {
    this.metricIdentity = sourceIdentity;
    this.etlState = crawlState;
    this.dateOfLastLoad = (lastLoad == null) ? null : new Date(lastLoad.getTime());
  }

  @Id
  public String getMetricIdentity() {
    return metricIdentity;
  }

  public void setMetricIdentity(String metricIdentity) {
    this.metricIdentity = metricIdentity;
  }

  public Date getDateOfLastLoad() {
    return (dateOfLastLoad == null) ? null : new Date(dateOfLastLoad.getTime());
  }

  public void setDateOfLastLoad(Date dateOfLastLoad) {
    this.dateOfLastLoad = (dateOfLastLoad == null) ? null : new Date(dateOfLastLoad.getTime());
  }

  public String getEtlState() {
    return etlState;
  }

  public void setEtlState(String etlState) {
    this.etlState = etlState;
  }

  @Override
  public int hashCode() {
    // Identity rests on the key alone: two statuses with the same metricIdentity but a different
    // state or date are equal and hash alike.
    return Objects.hashCode(metricIdentity);
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings("EQ_UNUSUAL")
  @Override
  public boolean equals(Object obj) {
    // Absent for null or for an object of another class.
    Optional<MetricETLStatus> otherEtlStatus = ObjectUtils.baseEquals(this, obj);
    return otherEtlStatus.isPresent() &&
            Objects.equal(metricIdentity, otherEtlStatus.get().metricIdentity);
  }
}
