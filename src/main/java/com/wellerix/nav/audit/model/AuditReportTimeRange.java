/*
 * Fixed set of preset report time windows plus a custom option; toString gives each constant's
 * label, which AuditReport diffs store instead of the constant name.
 */
package com.wellerix.nav.audit.model;

public enum AuditReportTimeRange {
  LAST_HOUR("Last Hour"),
  LAST_2_HOURS("Last 2 Hours"),
  LAST_6_HOURS("Last 6 Hours"),
  LAST_12_HOURS("Last 12 Hours"),
  LAST_24_HOURS("Last 24 Hours"),
  LAST_7_DAYS("Last 7 Days"),
  LAST_30_DAYS("Last 30 Days"),
  CUSTOM_RANGE("Custom Range");;

  private String displayName;

  AuditReportTimeRange(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String toString() {
    return displayName;
  }
}
