package com.wellerix.nav.analytics.dataservices.common.providers.solr;

import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;

/**
 * Set the query up through its own setters, then call prepareForExecution to build the Solr
 * request, then call execute to send it. Calling execute before preparing leaves no request built.
 */
public interface MetricsQuery {

  /**
   * This method is assumed to be called once all the query conditions are set and we
   * are going to execute the query.
   */
  void prepareForExecution();

  /**
   * This method executes the query via the serviceContext object and converts the returned
   * solr response to the APIs internal data representation for it.
   *
   * @param serviceContext The context object that should provide us with the access to Solr server
   *                       that has the information that we need.
   * @return Returns a data object that represents the internal object which can be easily 
   * converted to the APIs representation of the metrics output. 
   */
  AnalyticsMetricData execute(ServiceContext serviceContext);

}
