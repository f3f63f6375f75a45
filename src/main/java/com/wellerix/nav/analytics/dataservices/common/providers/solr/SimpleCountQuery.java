package com.wellerix.nav.analytics.dataservices.common.providers.solr;

import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.models.SingleValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOLR query class that returns a number (count) for a single query string.
 */
public class SimpleCountQuery implements MetricsQuery {

  private static final Logger LOG = LoggerFactory.getLogger(SimpleCountQuery.class);

  private String queryString;
  private String topMetricName;

  // The number of rows to be returned. We only want one value
  private int limit = 1;
  private SolrQuery preparedSolrQuery;

  public SimpleCountQuery(String queryString, String topMetricName) {
    this.queryString = queryString;
    this.topMetricName = topMetricName;
  }

  public String getQuery() {
    return queryString;
  }

  /**
   * This method will perform the setup of the solr query that we are going to execute.
   * This method should be called once all the query parameters are setup.
   */
  @Override
  public void prepareForExecution() {
    // A fresh SolrQuery is built on each call, replacing any earlier one.
    preparedSolrQuery = new SolrQuery();
    // We are only going to get the count of documents in the Solr query.
    preparedSolrQuery.setRows(limit);
    preparedSolrQuery.setQuery(getQuery());
  }

  /**
   * prepareForExecution must have run first; otherwise preparedSolrQuery is still null.
   */
  @Override
  public AnalyticsMetricData execute(ServiceContext serviceContext) {
    // An empty query counts nothing (the element core's /select reads an empty q as q.alt *:*).
    if (StringUtils.isBlank(queryString)) {
      return new SingleValuedMetric<>(topMetricName, 0L);
    }
    try {
      LOG.debug("Executing the query for the API: {}", preparedSolrQuery);
      QueryResponse resp = serviceContext.getElementStore().query(preparedSolrQuery);
      // The value is numFound, the total count of matching documents, not the number of rows
      // returned. So one row is enough even when millions of documents match.
      return new SingleValuedMetric<>(topMetricName, resp.getResults().getNumFound());
    } catch (SolrServerException e1) {
      // SolrServerException is rethrown unchecked, so callers see a RuntimeException with the
      // original as its cause.
      throw new RuntimeException("Error encountered in executing the Solr Query", e1);
    }
  }
}
