/*
 * Validates dashboard query parameters, packs them into a MetricsRequest and hands it to the
 * injected DataService; the cluster list request passes straight through to the same service.
 * Validation runs in a fixed order: time range, then period presence, then period parsing. Each
 * failure logs and throws a RuntimeException, so later steps only ever see valid times and a known
 * period. Any failure inside the data service call is rethrown as a RuntimeException with a
 * generic message and the original as its cause.
 */
package com.wellerix.nav.api.v10.impl;

import com.wellerix.nav.analytics.dataservices.api.models.AnalyticsDataRoot;
import com.wellerix.nav.analytics.dataservices.api.models.ClusterInfoRoot;
import com.wellerix.nav.analytics.dataservices.api.service.DataPeriodType;
import com.wellerix.nav.analytics.dataservices.api.service.DataService;
import com.wellerix.nav.analytics.dataservices.api.service.MetricsRequest;
import com.wellerix.nav.api.v10.DashboardResourceV10;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("dashboardResourceV10")
public class DashboardResourceV10Impl implements DashboardResourceV10 {
  private static final Logger LOG = LoggerFactory
      .getLogger(DashboardResourceV10Impl.class);
  /**
   * Field injection means dataService stays null until Spring wires it, so the bean only works
   * when the container creates it.
   */
  @Autowired
  DataService dataService;

  @Override
  public ClusterInfoRoot getClusterInfos() {
    LOG.debug("Received a request to get the clusters defined in the ETL source");
    return dataService.getClusters();
  }

  @Override
  public AnalyticsDataRoot getDashboardData(int dashboardId, List<String> categories,
      long startTime, long endTime, String period, String clusterId) {
    // These final locals let the anonymous MetricsRequest below capture the values. Each one is
    // assigned exactly once on every path that reaches that class.
    final List<String> categoriesFinal = categories;
    final long startTimeFinal;
    final long endTimeFinal;
    final DataPeriodType sparkLineLengthFromRequest;
    final String clusterIdFinal;
    // Both times must be positive and the start must come before the end.
    if (startTime <= 0 || endTime <= 0 || startTime >= endTime) {
      LOG.error("Invalid parameters received for startTime and endTime.");
      throw new RuntimeException("Invalid parameters received for startTime and endTime.");
    } else {
      startTimeFinal = startTime;
      endTimeFinal = endTime;
    }

    // A null or empty period is rejected with the list of constants built from
    // DataPeriodType.values(), so the message always matches the enum's current members.
    if (period == null || period.isEmpty()) {
      String allowedValues = Arrays.toString(DataPeriodType.values());
      LOG.error("No value provided for period. Please provide one " + allowedValues);
      throw new RuntimeException("No value provided for period. Please provide one of " +
          allowedValues);
     }
    LOG.debug("Received the parameters startTime:{}, endTime:{}, perid:{}.", startTime, endTime,
        period);
   // Both branches keep clusterId unchanged, so a null or empty value is forwarded as is; only the
   // log message differs.
   if (Strings.isNullOrEmpty(clusterId)) {
     LOG.info("No cluster id is provided  in the request. Data for all clusters will be provided.");
     clusterIdFinal = clusterId;
   } else {
     LOG.debug("Only Data from cluster '{}' will be reported.", clusterId);
     clusterIdFinal = clusterId;
   }

   try {
     // Parsing uppercases first, so "weekly" maps to WEEKLY. A name outside the enum makes valueOf
     // throw IllegalArgumentException, which is rethrown as the cause. period cannot be null here
     // because of the earlier check.
     sparkLineLengthFromRequest = DataPeriodType.valueOf(period.toUpperCase());
   } catch (IllegalArgumentException t) {
     LOG.error("Invalid parameter received for period '{}.", period);
        throw new RuntimeException("Invalid parameter received for period: " + period, t);
      }

      try {
        final DataPeriodType sparkLineLength = sparkLineLengthFromRequest;
        // The anonymous request returns the validated values captured above. Categories are
        // forwarded exactly as received, without any check.
        MetricsRequest metricRequest = new MetricsRequest() {
          @Override
          public DataPeriodType getDataPeriodType() {
            return sparkLineLength;
          }

          @Override
          public List<String> getCategoryNames() {
            return categoriesFinal;
          }

          @Override
          public long getStartTime() {
            return startTimeFinal;
          }

          @Override
          public long getEndTime() {
            return endTimeFinal;
          }

          @Override
          public String getClusterId() {
            return clusterIdFinal;
          }
        };

        return dataService.getDashboardData(metricRequest);
      } catch (Throwable t) {
        // Throwable is caught, so service exceptions and Errors alike become a RuntimeException
        // with this fixed message. Only the fixed text is logged; the detail survives in the
        // cause.
        String msg = "Error encountered in the service.";
        LOG.error(msg);
        throw new RuntimeException(msg, t);
     }
  }
}
