/*
 * Holds a saved audit report's definition (name, query, time range, custom range) and who created
 * or last updated it and when, and turns it into a map of field names to values. calculateDiff
 * compares each field with another report and records that report's value wherever they differ.
 * Given null, it falls back to calculateSelfDiff, which lists this report's own set fields
 * instead. Time ranges are compared and stored by their display label rather than as enum
 * constants.
 */
package com.wellerix.nav.audit.model;

import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AuditReport {
  private String name;
  private String query;
  private AuditReportTimeRange timeRange;
  private String customRange;
  private String createdBy;
  private String updatedBy;
  private long createdOn;
  private long updatedOn;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }


  public AuditReportTimeRange getTimeRange() {
    return timeRange;
  }

  public void setTimeRange(AuditReportTimeRange timeRange) {
    this.timeRange = timeRange;
  }

  public String getCustomRange() {
    return customRange;
  }

  public void setCustomRange(String customRange) {
    this.customRange = customRange;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  public String getUpdatedBy() {
    return updatedBy;
  }

  public void setUpdatedBy(String updatedBy) {
    this.updatedBy = updatedBy;
  }

  public long getCreatedOn() {
    return createdOn;
  }

  public void setCreatedOn(long createdOn) {
    this.createdOn = createdOn;
  }

  public long getUpdatedOn() {
    return updatedOn;
  }

  public void setUpdatedOn(long updatedOn) {
    this.updatedOn = updatedOn;
  }

  /**
   * Treats null or empty strings, zero timestamps and a null time range as unset and leaves them
   * out, so a report with only name "x" and createdOn 5 yields {name=x, createdOn=5}.
   */
  protected Map<String, Object> calculateSelfDiff() {
    Map<String, Object> diff = Maps.newHashMap();
    if(StringUtils.isNotEmpty(name)) {
      diff.put("name", name);
    }
    if(StringUtils.isNotEmpty(query)) {
      diff.put("query", query);
    }
    if(StringUtils.isNotEmpty(customRange)) {
      diff.put("customRange", customRange);
    }
    if(StringUtils.isNotEmpty(createdBy)) {
      diff.put("createdBy", createdBy);
    }
    if(StringUtils.isNotEmpty(updatedBy)) {
      diff.put("updatedBy", updatedBy);
    }
    if(updatedOn != 0L) {
      diff.put("updatedOn", updatedOn);
    }
    if(createdOn != 0L) {
      diff.put("createdOn", createdOn);
    }
    if(timeRange != null) {
      diff.put("timeRange", timeRange.toString());
    }
    return diff;
  }

  /**
   * Map values come from the argument, not from this object, so a field set here but cleared in
   * the argument appears with a null value. Keys match those of calculateSelfDiff.
   */
  public Map<String, Object> calculateDiff(AuditReport report) {
    if(report == null) {
      return calculateSelfDiff();
    }
    Map<String, Object> diff = Maps.newHashMap();
    // StringUtils.equals counts two nulls as equal, so null against null records nothing, while
    // null against an empty string is a difference.
    if(! StringUtils.equals(report.getQuery(), query)) {
      diff.put("query", report.getQuery());
    }
    if(!StringUtils.equals(report.getName(), name)) {
      diff.put("name", report.getName());
    }
    if(!StringUtils.equals(report.getCustomRange(), customRange)) {
      diff.put("customRange", report.getCustomRange());
    }
    if(!StringUtils.equals(report.getCreatedBy(), createdBy)) {
      diff.put("createdBy", report.getCreatedBy());
    }
    // Timestamps are compared as raw longs: argument 200 against this 100 records createdOn=200.
    if(report.getCreatedOn() != createdOn) {
      diff.put("createdOn", report.getCreatedOn());
    }
    if(!StringUtils.equals(report.getUpdatedBy(), updatedBy)) {
      diff.put("updatedBy", report.getUpdatedBy());
    }
    if(report.getUpdatedOn() != updatedOn) {
      diff.put("updatedOn", report.getUpdatedOn());
    }
    // Converting both sides with toString lets a null range on either side compare safely;
    // LAST_HOUR is stored as "Last Hour".
    String otherTimeRange =
        report.getTimeRange() == null ? null : report.getTimeRange().toString();
    String thisTimeRange = timeRange == null ? null : timeRange.toString();
    if(!StringUtils.equals(otherTimeRange, thisTimeRange)) {
      diff.put("timeRange", otherTimeRange);
    }
    return diff;
  }
}
