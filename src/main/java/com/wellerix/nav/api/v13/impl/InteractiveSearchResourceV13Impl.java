/*
 * Provides the V13 interactive search endpoint by reusing the V12 search machinery.
 * searchElementsV13 turns the query limit, the offset and the posted body into one parameter
 * object through getParamsV6, then hands it to searchElementsInternal. The formatResponse override
 * keeps the V12 response and adds only the facet limit carried in those parameters.
 */
package com.wellerix.nav.api.v13.impl;

import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.impl.SolrSearchQueryHandler;
import com.wellerix.nav.api.v12.impl.InteractiveSearchResourceV12Impl;
import com.wellerix.nav.api.v13.InteractiveSearchPostWrapperV13;
import com.wellerix.nav.api.v13.InteractiveSearchResourceV13;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.HueUtility;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST API implementation for searching.
 */
@Component("interactiveResourceV13")
public class InteractiveSearchResourceV13Impl
    extends InteractiveSearchResourceV12Impl implements InteractiveSearchResourceV13 {

  @Autowired
  public InteractiveSearchResourceV13Impl(ElementManagerFactory emf,
                                          SolrSearchQueryHandler searcher, HueUtility hueUtility) {
    super(emf, searcher, hueUtility);
  }

  @Override
  public InteractiveSearchResponse searchElementsV13(Integer limit, Integer offset,
      InteractiveSearchPostWrapperV13 postData) {
    // Limit and offset from the query string are merged with the posted body before any search
    // runs.
    InteractiveSearchParameters params = getParamsV6(limit, offset, postData);
    return searchElementsInternal(params);
  }

  @Override
  protected InteractiveSearchResponse formatResponse(InteractiveSearchParameters params,
      List<Entity> entities, QueryResponse solrResponse) {
    // The superclass builds the response first, so the facet limit is added on top of the fields
    // it already fills rather than replacing them.
    InteractiveSearchResponse response = super.formatResponse(params, entities, solrResponse);
    // just set the facet limit
    response.setFacetLimit(params.getFacetLimit());
    return response;
  }
}
