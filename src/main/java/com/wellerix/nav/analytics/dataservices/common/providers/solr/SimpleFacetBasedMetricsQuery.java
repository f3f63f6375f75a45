package com.wellerix.nav.analytics.dataservices.common.providers.solr;

import com.wellerix.nav.analytics.dataservices.api.models.MultiValuedMetricRow;
import com.wellerix.nav.analytics.dataservices.api.providers.solr.IdResolver;
import com.wellerix.nav.analytics.dataservices.common.models.AnalyticsMetricData;
import com.wellerix.nav.analytics.dataservices.common.models.MultiValuedMetric;
import com.wellerix.nav.analytics.dataservices.common.service.ServiceContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains some basic commonly used type of query that fall under the category
 * where we want to use facets and get values about the facet fields.
 */
public class SimpleFacetBasedMetricsQuery implements MetricsQuery {

  private static final Logger LOG = LoggerFactory.getLogger(SimpleFacetBasedMetricsQuery.class);

  // Default number of facet rows returned for the queries in this class.
  private static final int DEFAULT_FACET_ROW_COUNT = 10;

  // We only want the facet returned so we will set the count of docs to be returned to 1.
  private static final Integer MAX_DOC_COUNT = 1;

  // A negative value leaves the facet min count unset on the solr query.
  private static final int DEFAULT_MIN_FACE_COUNT = -1;

  private String queryString;
  private int facetLimit = DEFAULT_FACET_ROW_COUNT;
  private SolrQuery preparedSolrQuery;

  // With this default value the facet min count is not set on the query.
  private int facetMinCount = DEFAULT_MIN_FACE_COUNT;

  /**
   * This map will keep a mapping from the facet field name in Solr to the metric name in
   * API data model
   */
  private Map<String, String> facetFieldToMetricNameMap = Maps.newHashMap();
  /**
   * Resolvers are kept apart from the name map. A field may have a name without a resolver, but
   * never a resolver without a name, because the three-argument addFacetField registers both.
   */
  private Map<String, IdResolver> facetFieldToObjectIdResolver = new TreeMap<String, IdResolver>();

  public SimpleFacetBasedMetricsQuery(String queryString) {
    this.queryString = queryString;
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
    preparedSolrQuery = new SolrQuery();
    preparedSolrQuery.setRows(MAX_DOC_COUNT);
    preparedSolrQuery.setQuery(getQuery());

    // Check if facets are enabled, and if so then enable them along with the appropriate values.
    if (facetFieldToMetricNameMap.size() != 0) {
      preparedSolrQuery.setFacetLimit(facetLimit);

      // Only exactly -1 counts as unset. setFacetMinCount(-5) would still send -5 to Solr, while 0
      // sends a real minimum of 0.
      if (facetMinCount != DEFAULT_MIN_FACE_COUNT) {
        preparedSolrQuery.setFacetMinCount(facetMinCount);
      }

      // Map keys are unique, so a field registered twice is requested once.
      for (String facetField : facetFieldToMetricNameMap.keySet()) {
        preparedSolrQuery.addFacetField(facetField);
      }
    }
  }

  @Override
  public AnalyticsMetricData execute(ServiceContext serviceContext) {
    try {
      LOG.debug("Executing the query for the API: {}", preparedSolrQuery);
      QueryResponse resp = serviceContext.getElementStore().query(preparedSolrQuery);
      return processResponse(resp);
    } catch (SolrServerException e1) {
      throw new RuntimeException("Error encountered in executing the Solr Query", e1);
    }
  }

  private AnalyticsMetricData processResponse(QueryResponse queryResponse) {
    Preconditions.checkNotNull(queryResponse);
    List<FacetField> facetFieldValues = queryResponse.getFacetFields();
    // When the response has no facet fields, null is returned instead of a metric, and callers
    // must handle that.
    if (facetFieldValues != null) {

      // Log the output.
      for (FacetField facetFieldValue : facetFieldValues) {
        // Logs null for a returned field that has no registered metric name.
        LOG.debug("{}", facetFieldToMetricNameMap.get(facetFieldValue.getName()));
        for (FacetField.Count value : facetFieldValue.getValues()) {
          LOG.debug("\t\t{}: {}", value.getName(), value.getCount());
        }
      }

      // Buffer for the metric rows, initialized with the number of facet fields.
      List<MultiValuedMetricRow<Long>> multiValuedRows = Lists.newArrayListWithCapacity(facetFieldValues.size());
      // All facet fields feed one list and one metric. The name left here is that of the last
      // field in the response, or empty if the list is empty.
      String metricName = "";
      for (FacetField facetFieldValue : facetFieldValues) {
        metricName = facetFieldToMetricNameMap.get(facetFieldValue.getName());
        for (FacetField.Count value : facetFieldValue.getValues()) {
          // Keep the last accessed time as -1 here.
          multiValuedRows.add(new MultiValuedMetricRow<Long>(value.getName(), value.getCount(), -1L));
        }

        // The resolver is looked up per field but is handed the whole list built so far, including
        // rows from earlier fields.
        IdResolver idResolver = facetFieldToObjectIdResolver.get(facetFieldValue.getName());
        if (idResolver != null) {
          idResolver.resolveIds(multiValuedRows);
        }
      }

      return new MultiValuedMetric<Long>(metricName, multiValuedRows);
    }
    return null;
  }

  /**
   * By default the faceMinCount is set to a negative number which will result in the
   * faceMinCount property to not be set and the default behavior for the solr server is observed.
   */
  public void setFacetMinCount(int facetMinCount) {
    this.facetMinCount = facetMinCount;
  }

  /**
   * Takes effect only if at least one facet field is registered. The default is 10 values per
   * field.
   */
  public void setFacetLimit(int facetLimit) {
    this.facetLimit = facetLimit;
  }

  /**
   * Registering the same Solr field again replaces its metric name.
   */
  public void addFacetField(String solrFieldName, String metricName) {
    facetFieldToMetricNameMap.put(solrFieldName, metricName);
  }

  public void addFacetField(String solrFieldName, String metricName, IdResolver idResolver) {
    // Checked before either map is touched, so a null resolver leaves no half-registered field.
    Preconditions.checkNotNull(idResolver);
    addFacetField(solrFieldName, metricName);
    facetFieldToObjectIdResolver.put(solrFieldName, idResolver);
  }
}
