/*
 * Fetches up to a fixed number of Solr documents and turns each one into a named Long-valued row
 * of a single multi-valued metric. The caller must call prepareForExecution first, which builds
 * the row limit, query and optional descending sort into a SolrQuery that is kept on the object.
 * execute then runs that stored query through the context's element store. Each returned document
 * then becomes one row, taking its name, value and id from three of its fields.
 */
package com.wellerix.nav.analytics.dataservices.api.providers.solr;

import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.models.MultiValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.providers.solr.MetricsQuery;
import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleDocumentBasedMetricsQuery implements MetricsQuery {
  private static final Logger LOG =
      LoggerFactory.getLogger(SimpleDocumentBasedMetricsQuery.class);
  private String queryString;
  private String leftFieldName;
  private String rightFieldName;
  private String sortFieldName;
  private SolrQuery preparedSolrQuery;
  /**
   * The initial value of 1 is always replaced by the constructor argument.
   */
  private int limit = 1;
  private String topMetricName;

  /**
   * docFieldNameForMetric supplies each row's name and docFieldNameForValue supplies its value.
   * sortFieldName may be null, in which case no sort is added.
   */
  public SimpleDocumentBasedMetricsQuery(String queryString, String topMetricName,
                                         String sortFieldName,
                                         int noOfDocsToBeFetched,
                                         String docFieldNameForMetric,
                                         String docFieldNameForValue) {
    this.queryString = queryString;
    this.topMetricName = topMetricName;
    this.leftFieldName = docFieldNameForMetric;
    this.rightFieldName = docFieldNameForValue;
    this.limit = noOfDocsToBeFetched;
    this.sortFieldName = sortFieldName;
  }

  public String getQuery() {
    return queryString;
  }

  @Override
  public void prepareForExecution() {
    preparedSolrQuery = new SolrQuery();
    preparedSolrQuery.setRows(limit);
    preparedSolrQuery.setQuery(getQuery());
    // Without a sort field the query keeps Solr's default ordering, so the rows returned are not
    // the top values of any field.
    if (sortFieldName != null) {
      preparedSolrQuery.addSort(sortFieldName, SolrQuery.ORDER.desc);
    }
  }

  @Override
  public AnalyticsMetricData execute(ServiceContext context) {
    try {
      LOG.debug("Executing the query for the API: {}", preparedSolrQuery);
      QueryResponse resp = context.getElementStore().query(preparedSolrQuery);
      return processResponse(resp);
    } catch (SolrServerException e) {
      // The checked Solr exception becomes unchecked, and SolrAnalyticsDataProvider catches it,
      // logs it and drops this metric from its results.
      throw new RuntimeException("Error encountered in executing the Solr Query", e);
    }
  }

  /**
   * Rows keep Solr's result order. A name field that is not a String, or a value or id that is not
   * a Long, throws ClassCastException, and a missing id throws NullPointerException on unboxing.
   * An empty result yields a metric with no rows.
   */
  private AnalyticsMetricData processResponse(QueryResponse resp) {
    SolrDocumentList docs = resp.getResults();
    List<MultiValuedMetricRow<Long>> multiValuedRows = Lists.newArrayListWithCapacity(docs.size());
    for (SolrDocument doc : docs) {
      multiValuedRows.add(new MultiValuedMetricRow<Long>((String)doc.getFieldValue(leftFieldName),
          (Long)doc.getFieldValue(rightFieldName), ((Long)doc.getFieldValue("id")).longValue()));
    }

    return new MultiValuedMetric<Long>(topMetricName, multiValuedRows);
  }
}
