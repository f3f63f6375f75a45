package com.wellerix.nav.analytics;

import java.util.Collection;

/**
 * The answer to an analytics query: its result tables.
 */
public class AnalyticsResult {

  private Collection<DataTable> tables;

  AnalyticsResult() {
  }

  public AnalyticsResult(Collection<DataTable> tables) {
    this.tables = tables;
  }

  public Collection<DataTable> getTables() {
    return tables;
  }
}
