package com.wellerix.nav.utils;

/**
 * Output format of an audit report; its lower-case name is the attachment's file extension.
 */
public enum ReportFormat {
  CSV,
  JSON;

  @Override
  public String toString() {
    return name().toLowerCase();
  }
}
