/*
 * Adds a POST form of interactive search and extends the search response with facet data. A
 * request goes from searchElementsV5 through getParamsV5, which builds parameters from the query
 * string as v4 does and then lets the request body adjust them. It then passes into
 * searchElementsInternal, which rejects an empty query before running the inherited search.
 * formatResponse is overridden to add facet queries and facet ranges from the Solr response to the
 * v4 response.
 */
package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchPostWrapper;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.impl.SolrSearchQueryHandler;
import com.wellerix.nav.api.v4.impl.InteractiveSearchResourceV4Impl;
import com.wellerix.nav.api.v5.InteractiveSearchResourceV5;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Preconditions;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.drools.core.util.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of the InteractiveSearchResourceV5. Adds a POST search
 * and returns facet queries and facet ranges in the response.
 */
@Component("interactiveResourceV5")
public class InteractiveSearchResourceV5Impl extends InteractiveSearchResourceV4Impl 
      implements InteractiveSearchResourceV5 {

  @Autowired
  public InteractiveSearchResourceV5Impl(ElementManagerFactory emf,
      SolrSearchQueryHandler searcher, HueUtility hueUtility) {
    super(emf, searcher, hueUtility);
  }

  @Override
  public InteractiveSearchResponse searchElementsV5(String q, Integer limit, Integer offset,
                                                    List<String> facetFields, String facetPrefix,
                                                    InteractiveSearchPostWrapper postData) {
    InteractiveSearchParameters params = getParamsV5(q, limit, offset, facetFields, facetPrefix, postData);
    return searchElementsInternal(params);
  }

  protected InteractiveSearchParameters getParamsV5(String q,
                                      Integer limit, Integer offset,
                                      List<String> facetFields,
                                      String facetPrefix,
                                      InteractiveSearchPostWrapper postData) {
    InteractiveSearchParameters params =
        getParams(q, limit, offset, facetFields, facetPrefix);

    // The body is applied after the query-string values, so anything it sets takes precedence over
    // them.
    postData.updateParams(params);
    return params;
  }

  @Override
  protected InteractiveSearchResponse searchElementsInternal(InteractiveSearchParameters params) {
    // The check runs on the final parameters, after the body has been applied, and fails with
    // IllegalArgumentException. Because searchElementsInternal is overridden, the check also
    // covers any inherited caller of it.
    Preconditions.checkArgument(!StringUtils.isEmpty(params.getQuery()),
        "Invalid empty query.");

    return super.searchElementsInternal(params);
  }

  @Override
  protected InteractiveSearchResponse formatResponse(InteractiveSearchParameters params,
                                                     List<Entity> entities,
                                                     QueryResponse solrResponse) {
    InteractiveSearchResponse response = super.formatResponse(params, entities, solrResponse);
    // Facet queries and facet ranges are copied onto the response as SolrJ returns them.
    response.setFacetQueries(solrResponse.getFacetQuery());
    response.setFacetRanges(solrResponse.getFacetRanges());

    return response;
  }
}
