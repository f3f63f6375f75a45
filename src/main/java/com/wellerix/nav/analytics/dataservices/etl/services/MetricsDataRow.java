/*
 * One hourly data point: a date, an hour number and a long value.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import java.util.Date;

public interface MetricsDataRow {
	  Date getDate();
	  int getHour();
	  long getValue();
  }
