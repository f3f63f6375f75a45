/*
 * Maps each reporting period to SQL expressions that turn a date column into a text bucket key,
 * with one template per supported database. Callers pick a period themselves, or let
 * resolveNearestDataPeriodTypeFromRequestParmeters choose one from the length of a request's time
 * range. They then call getDataPeriodExpression with the database type and the real column names
 * to get a ready expression. The templates hold the placeholders DAY_COL_NAME and HOUR_COL_NAME,
 * which are replaced as plain text.
 */
package com.wellerix.nav.analytics.dataservices.api.service;

import com.wellerix.enterprise.dbutil.DbType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The date period for which the resultset is grouped for 
 * Each type has a particular logic of defining its own resultset against which to perform the aggregate functions for the analytics.
 * It is currently being defined as the resultset covering the GROUP BY condition for the expression used in the SQL Query.
 *
 */
public enum DataPeriodType {
  
  /**
   * Arguments follow the constructor order: row count, then the MySQL, HSQL, Oracle and PostgreSQL
   * templates. MySQL comes first here even though the fields below list HSQL first. Every constant
   * passes 50,000 as numberOfRecords.
   */
  HOURLY(50_000, "concat(date_format(DAY_COL_NAME, '%Y-%m-%d-'), HOUR_COL_NAME)", 
                 "concat(to_char(DAY_COL_NAME, 'YYYY-MM-DD-'), HOUR_COL_NAME)",
                 "concat(to_char(DAY_COL_NAME, 'YYYY-MM-DD-'),  to_char(HOUR_COL_NAME, '09'))",
                 "concat(to_char(DAY_COL_NAME, 'YYYY-MM-DD-'), HOUR_COL_NAME)"),
  DAILY(50_000, "date_format(DAY_COL_NAME, '%Y-%m-%d')",
                "to_char(DAY_COL_NAME, 'YYYY-MM-DD')",
                 "to_char(DAY_COL_NAME, 'YYYY-MM-DD')",
                 "to_char(DAY_COL_NAME, 'YYYY-MM-DD')"),
  WEEKLY(50_000, "date_format(DAY_COL_NAME, '%Y-Week %U')", 
                 "to_char(DAY_COL_NAME, 'YYYY-\"Week\"-WW')",
                 "to_char(DAY_COL_NAME, 'YYYY-\"Week\"-WW')",
                 "to_char(DAY_COL_NAME, 'YYYY-\"Week\"-WW')"),
  MONTHLY(50_000, "date_format(DAY_COL_NAME, '%Y-%m')",
                  "to_char(DAY_COL_NAME, 'YYYY-MM')",
                  "to_char(DAY_COL_NAME, 'YYYY-MM')",
                  "to_char(DAY_COL_NAME, 'YYYY-MM')"),
  QUARTERLY(50_000, "concat(year(DAY_COL_NAME), '-Q', quarter(DAY_COL_NAME))", 
                    "concat(to_char(DAY_COL_NAME, 'YYYY'), '-Q', extract(QUARTER from DAY_COL_NAME))",
                    "to_char(DAY_COL_NAME, 'YYYY-Q')",
                    "to_char(DAY_COL_NAME, 'YYYY') || '-Q' || extract(QUARTER from DAY_COL_NAME)"),
  YEARLY(50_000, "date_format(DAY_COL_NAME, '%Y')",
                 "to_char(DAY_COL_NAME, 'YYYY')",
                 "to_char(DAY_COL_NAME, 'YYYY')",
                 "to_char(DAY_COL_NAME, 'YYYY')"),
  /**
   * ALL_TIME repeats the quarterly templates exactly, so its rows are grouped by year and quarter.
   */
  ALL_TIME(50_000, "concat(year(DAY_COL_NAME), '-Q', quarter(DAY_COL_NAME))", 
                    "concat(to_char(DAY_COL_NAME, 'YYYY'), '-Q', extract(QUARTER from DAY_COL_NAME))",
                    "to_char(DAY_COL_NAME, 'YYYY-Q')",
                    "to_char(DAY_COL_NAME, 'YYYY') || '-Q' || extract(QUARTER from DAY_COL_NAME)"),
/**
 * CUSTOM carries no templates, so every one of its expression fields is null.
 */
CUSTOM(50_000, null, null, null, null);
  
  private static final String DAY_COL_NAME_STRING = "DAY_COL_NAME";
  private static final String HOUR_COL_NAME_STRING = "HOUR_COL_NAME";
  /**
   * Durations are in milliseconds (SECOND = 1000). MONTH is a fixed 28 days, so TWELVE_MONTHS is
   * 336 days and TWO_YEARS is 672 days, not calendar lengths.
   */
  private static final long SECOND = 1000;
  private static final long MINUTE = SECOND * 60;
  private static final long HOUR = MINUTE * 60;
  private static final long DAY = HOUR * 24;
  private static final long WEEK = DAY * 7;
  private static final long DAYS21 = DAY * 21;
  private static final long MONTH = DAY * 28;
  private static final long TEN_WEEKS = DAY * 10 * 7;
  private static final long TWELVE_MONTHS = MONTH * 12;
  private static final long TWO_YEARS = TWELVE_MONTHS * 2;
  
  String hsqlDatePeriodExpression;
  String mysqlDatePeriodExpression;
  String oracleDatePeriodExpression;
  String postegresqlDatePeriodExpression;
  
  private int numberOfRecords;
  
  private static final Logger LOG = LoggerFactory.getLogger(DataPeriodType.class);
  
  DataPeriodType(int numberOfRecords, String mysqlDatePeriodExpression, String hsqlDatePeriodExpression,
                 String oracleDatePeriodExpression, String postegresqlDatePeriodExpression) {
    this.numberOfRecords = numberOfRecords;
    this.mysqlDatePeriodExpression = mysqlDatePeriodExpression;
    this.hsqlDatePeriodExpression = hsqlDatePeriodExpression;
    this.oracleDatePeriodExpression = oracleDatePeriodExpression;
    this.postegresqlDatePeriodExpression = postegresqlDatePeriodExpression;
  }
 
  public int getNumberOfRecords() {
    return numberOfRecords;
  } 

  /**
   * Chooses a period from endTime minus startTime alone, with thresholds of 21, 70, 336 and 672
   * days. For example, a 30-day range (2,592,000,000 ms) is at least 21 days but under 70, so it
   * gives WEEKLY. A zero or negative length gives DAILY, and this method never returns HOURLY,
   * ALL_TIME or CUSTOM.
   */
  public static DataPeriodType resolveNearestDataPeriodTypeFromRequestParmeters(MetricsRequest metricsRequest) {
    long startTime = metricsRequest.getStartTime();
    long endTime = metricsRequest.getEndTime();
    long length = endTime - startTime;
    if (length < DAYS21) {
      return DAILY;
    } else if (length < TEN_WEEKS) {
      return WEEKLY;
    } else if (length < TWELVE_MONTHS) {
      return MONTHLY;
    } else if (length < TWO_YEARS) {
      return QUARTERLY;
    } else {
      return YEARLY;
    }
  }

  /**
   * Fetches the template for the database, then replaces every occurrence of DAY_COL_NAME with the
   * given date column. For example, DAILY on MYSQL with column metric_day gives
   * date_format(metric_day, '%Y-%m-%d').
   */
  public String getDataPeriodExpression(DbType databaseType, String metricsDateColumnName, String metricsHourColumnName) {
    String returnExpression = getDataPeriodExcepression(databaseType);
    
    returnExpression = returnExpression.replace(DAY_COL_NAME_STRING, metricsDateColumnName);
    // Only the hourly templates contain HOUR_COL_NAME, so the hour column argument has no effect
    // for the other periods.
    if (this == HOURLY) {
      returnExpression = returnExpression.replace(HOUR_COL_NAME_STRING, metricsHourColumnName);
    }
    
    return returnExpression;
  }
  
  /**
   * The switch handles HSQL, MYSQL, ORACLE and POSTGRESQL. Any other DbType is logged and rejected
   * with a RuntimeException.
   */
  private String getDataPeriodExcepression(DbType databaseType) {
    switch (databaseType) {
    case HSQL:
      return hsqlDatePeriodExpression;
    case MYSQL:
      return mysqlDatePeriodExpression;
    case ORACLE:
      return oracleDatePeriodExpression;
    case POSTGRESQL:
      return postegresqlDatePeriodExpression;
    default:
      String msg = String.format("Received unsupported database type:%s", databaseType.name());
      LOG.error(msg);
      throw new RuntimeException(msg);
    }
  }
}
