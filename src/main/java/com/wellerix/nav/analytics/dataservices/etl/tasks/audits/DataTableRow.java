/*
 * Holds one hourly metric bucket: a day, an hour of that day, and a running count. Equality and
 * hashing use only the date and hour, so a hash map keyed by rows finds the existing bucket for a
 * repeated hour and a caller can add to its value in place.
 */
package com.wellerix.nav.analytics.dataservices.etl.tasks.audits;

import com.wellerix.nav.analytics.dataservices.etl.services.MetricsDataRow;

import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

class DataTableRow implements MetricsDataRow {
  private Date date;
  private int hour;
  /**
   * value for audit is long
   */
  protected long value;

  public DataTableRow(Date date, int hour, long value) {
    super();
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
    return value;
  }

  /**
   * Value stays out of the hash, so changing it never moves a stored key.
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(date).append(hour).hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Exact class match means a subclass instance never equals this one.
    if (obj.getClass() != getClass()) {
      return false;
    }
    DataTableRow other = (DataTableRow) obj;
    return new EqualsBuilder().append(date, other.getDate()).append(hour, other.getHour()).isEquals();
  }

}
