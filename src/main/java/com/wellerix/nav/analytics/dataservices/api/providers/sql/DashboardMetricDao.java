package com.wellerix.nav.analytics.dataservices.api.providers.sql;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.analytics.dataservices.api.service.DataPeriodType;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the activity query text for the configured database dialect.
 */
class DashboardMetricDao {
  private static final Logger LOG = LoggerFactory.getLogger(DashboardMetricDao.class);

  private static final String METRICS_DATE_COLUMN_NAME = "METRICSDATE";
  private static final String METRICS_HOUR_COLUMN_NAME = "METRICSHOUR";

  /**
   * The %s slots take, in order: the period expression, the summed columns, the current-day
   * expression, and the period expression again for grouping. The ? slots take the start date, the
   * end date, the optional cluster id, and finally the limit.
   */
  private final String ACTIVITY_SQL_TEMPLATE = "select  (%s) PERIOD,  %s  from NAV_HOURLYMETRICS"
      + " where  METRICSDATE >= ? and METRICSDATE <=? and METRICSDATE <= %s group by (%s) order by PERIOD desc"; 
  // The cluster id is bound as a statement parameter.
  private final String ACTIVITY_SQL_TEMPLATE_WITH_CLUSTER_ID = "select  (%s) PERIOD,  %s  from NAV_HOURLYMETRICS"
          + " where  METRICSDATE >= ? and METRICSDATE <=? and METRICSDATE <= %s and CLUSTERID = ? group by (%s) order by PERIOD desc";

  private final DbType databaseType;

  /**
   *
   * @param databaseType
   *    the type of database for which the SQL dao is initialized.
   */
  public DashboardMetricDao(DbType databaseType) {
    this.databaseType = databaseType;
  }

  /**
   * Gets the SQL query that can be used to retrieve activity metrics grouped by time period.
   * @param type
   *        the granularity of the dates.
   * @param metricsRetrievalOrder
   *        the order of metrics to be retrieved.
   * @return
   *        the SQL query
   */
  public String getActivitySQL(DataPeriodType type, List<ActivityMetric> metricsRetrievalOrder, String clusterId) {

    String commonActivitySQL = getCommonActivitySQL(type, metricsRetrievalOrder, clusterId);

    // Oracle gets an outer rownum filter. The inner query is already sorted descending, so the
    // newest periods are kept.
    if (databaseType == DbType.ORACLE) {
      //Oracle doesn't support limits.
      return String.format("Select * from (%s) where rownum <= ?", commonActivitySQL);
    } else {
      return String.format("%s limit ?", commonActivitySQL);
    }
  }

  public String getCommonActivitySQL(DataPeriodType type, List<ActivityMetric> metricsRetrievalOrder, String clusterId) {
    List<String> metricColumnNames = Lists.newArrayListWithCapacity(metricsRetrievalOrder.size());
    for (ActivityMetric metric : metricsRetrievalOrder) {
      // Rows are hourly, so each column is summed per period.
      metricColumnNames.add("sum(" + metric.getColumnName() + ")");
    }
    // This column order is the order the row mapper reads from column 2 onward.
    String columns = Joiner.on(", ").join(metricColumnNames).toString();
    String dataPeriodExpression = getDataPeriodExpression(type,
        METRICS_DATE_COLUMN_NAME, METRICS_HOUR_COLUMN_NAME);
    if (Strings.isNullOrEmpty(clusterId)) {
      return String.format(ACTIVITY_SQL_TEMPLATE,
              dataPeriodExpression, columns,
              getCurrentDayExpression(), dataPeriodExpression);
    } else {
      return String.format(ACTIVITY_SQL_TEMPLATE_WITH_CLUSTER_ID,
              dataPeriodExpression, columns,
              getCurrentDayExpression(),
              dataPeriodExpression);
    }
  }

  /**
   * Returns the SQL expression that captures the data period aspect.
   * By default the data period grouping used is Date grouping, but override
   * to implement other forms of grouping.
   * @param type
   *    DataPeriodType.
   */
  protected String getDataPeriodExpression(
      DataPeriodType type, String metricsDateColumnName, String metricsHourColumnName) {
    return type.getDataPeriodExpression(databaseType, metricsDateColumnName, metricsHourColumnName);
  }

  /**
   * Gets the correct expression that can be used to trim the current date.
   */
  protected String getCurrentDayExpression() {
    // There is no default branch, so any other type reaches the exception below.
    switch (databaseType) {
      case HSQL:
        return "CURRENT_DATE";
      case MYSQL:
        return "curdate()";
      case POSTGRESQL:
        return "now()";
      case ORACLE:
        return "CURRENT_DATE";
    }
    String msg = String.format("Received unsupported database type:%s", databaseType.name());
    LOG.error(msg);
    throw new RuntimeException(msg);
  }

}
