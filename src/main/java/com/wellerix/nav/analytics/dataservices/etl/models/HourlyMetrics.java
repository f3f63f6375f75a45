/*
 * Holds a JPA row of per-hour activity counts for one cluster on one date, keyed by cluster id,
 * date and hour. The three @Id fields form the composite key through HourlyMetricsId, whose
 * properties must match them in name and type for the persistence provider to map it. Each count
 * is a primitive long that reads as zero until its setter runs. Equality, hashing and toString all
 * go through getHourlyMetricsId, so they depend only on the key.
 */
package com.wellerix.nav.analytics.dataservices.etl.models;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * DB object that holds the hourly metrics.
 */
@Entity
@Table(name = "NAV_HOURLYMETRICS")
@IdClass(HourlyMetricsId.class)
public class HourlyMetrics {
  /**
   * clusterId, metricsDate and metricsHour together identify the row; changing any of them through
   * a setter changes hashCode, so an instance must not be re-keyed while it sits in a hash-based
   * collection.
   */
  @Id
  private String clusterId;

  @Id
  private Date metricsDate;

  /**
   * No range check is made, so any int is stored as given, including values outside 0 to 23.
   */
  @Id
  private int metricsHour;

  /**
   * Counts are never null: a row built by the public constructor starts every count at zero.
   */
  private long fileCreationCount;
  private long filesAccessedCount;
  private long filesModifiedCount;
  private long databaseCreationCount;
  private long tableCreationCount;
  private long tablesLoadedCount;
  private long tablesDeletedCount;
  private long tblSchemaChangedCount;
  private long partitionCreationCount;
  private long queriesExecutedCount;
  private long deniedAccessCount;

  /**
   * No-argument constructor for the persistence provider; application code uses the public one.
   */
  private HourlyMetrics() {

  }

  public HourlyMetrics(String cluster, Date date, int hour) {
    clusterId = cluster;
    // Dates are copied in and out so a caller mutating its Date cannot change the stored key. A
    // null date throws NullPointerException here and in the setter.
    metricsDate = new Date(date.getTime());
    metricsHour = hour;
  }

  public long getFileCreationCount() {
    return fileCreationCount;
  }

  public void setFileCreationCount(long fileCreationCount) {
    this.fileCreationCount = fileCreationCount;
  }

  public long getDatabaseCreationCount() {
    return databaseCreationCount;
  }

  public void setDatabaseCreationCount(long databaseCreationCount) {
    this.databaseCreationCount = databaseCreationCount;
  }

  public long getTableCreationCount() {
    return tableCreationCount;
  }

  public void setTableCreationCount(long tableCreationCount) {
    this.tableCreationCount = tableCreationCount;
  }

  public long getPartitionCreationCount() {
    return partitionCreationCount;
  }

  public void setPartitionCreationCount(long partitionCreationCount) {
    this.partitionCreationCount = partitionCreationCount;
  }

  public long getTablesLoadedCount() {
    return tablesLoadedCount;
  }

  public void setTablesLoadedCount(long tablesLoadedCount) {
    this.tablesLoadedCount = tablesLoadedCount;
  }

  public long getTblSchemaChangedCount() {
    return tblSchemaChangedCount;
  }

  public void setTblSchemaChangedCount(long tblSchemaChangedCount) {
    this.tblSchemaChangedCount = tblSchemaChangedCount;
  }

  public long getQueriesExecutedCount() {
    return queriesExecutedCount;
  }

  public void setQueriesExecutedCount(long queriesExecutedCount) {
    this.queriesExecutedCount = queriesExecutedCount;
  }

  public long getTablesDeletedCount() {
    return tablesDeletedCount;
  }

  public void setTablesDeletedCount(long tablesDeletedCount) {
    this.tablesDeletedCount = tablesDeletedCount;
  }

  public long getDeniedAccessCount() {
    return deniedAccessCount;
  }

  public void setDeniedAccessCount(long deniedAccessCount) {
    this.deniedAccessCount = deniedAccessCount;
  }

  public long getFilesAccessedCount() {
    return filesAccessedCount;
  }

  public void setFilesAccessedCount(long filesAccessedCount) {
    this.filesAccessedCount = filesAccessedCount;
  }

  public long getFilesModifiedCount() {
    return filesModifiedCount;
  }

  public void setFilesModifiedCount(long filesModifiedCount) {
    this.filesModifiedCount = filesModifiedCount;
  }

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  /**
   * Returns a copy, so mutating the result leaves the key unchanged. On an instance built by the
   * private constructor and not yet filled by the provider, metricsDate is null and this throws
   * NullPointerException.
   */
  public Date getMetricsDate() {
    return new Date(metricsDate.getTime());
  }

  /**
   * Re-keys the row in the same way as setClusterId and setMetricsHour.
   */
  public void setMetricsDate(Date metricsDate) {
    this.metricsDate = new Date(metricsDate.getTime());
  }

  public int getMetricsHour() {
    return metricsHour;
  }

  public void setMetricsHour(int metricsHour) {
    this.metricsHour = metricsHour;
  }

  /**
   * Equality and hashing use only the key, so two rows for the same cluster, date and hour are
   * equal whatever their counts.
   */
  @Override
  public int hashCode() {
    return this.getHourlyMetricsId().hashCode();
  }

  @Override
  @edu.umd.cs.findbugs.annotations.SuppressWarnings("EQ_UNUSUAL")
  public boolean equals(Object obj) {
    // When baseEquals yields an empty Optional the result is false without comparing ids; only a
    // present value has its key compared.
    Optional<HourlyMetrics> otherEtlStatus = ObjectUtils.baseEquals(this, obj);
    return otherEtlStatus.isPresent() &&
            Objects.equal(getHourlyMetricsId(), otherEtlStatus.get().getHourlyMetricsId());
  }

  @Override
  public String toString() {
    // Counts are left out, so two rows with the same key but different counts print identically.
    return getHourlyMetricsId().toString();
  }

  /**
   * Not a persistent property. A new id is built on every call, and its constructor copies the
   * date again.
   */
  @Transient
  public HourlyMetricsId getHourlyMetricsId() {
    return new HourlyMetricsId(clusterId, metricsDate, metricsHour);
  }
}
