/*
 * Adds the v6 interactive search entry point on top of the v5 resource. The POST body is unpacked
 * into search parameters by the v5 parameter builder, and the inherited searchElementsInternal
 * runs the search. The constructor only forwards its dependencies.
 */
package com.wellerix.nav.api.v6.impl;

import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.impl.SolrSearchQueryHandler;
import com.wellerix.nav.api.v5.impl.InteractiveSearchResourceV5Impl;
import com.wellerix.nav.api.v6.InteractiveSearchPostWrapperV6;
import com.wellerix.nav.api.v6.InteractiveSearchResourceV6;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.HueUtility;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of InteractiveSearchResource V6 API.
 */
@Component("interactiveResourceV6")
public class InteractiveSearchResourceV6Impl extends InteractiveSearchResourceV5Impl
    implements InteractiveSearchResourceV6 {

  @Autowired
  public InteractiveSearchResourceV6Impl(ElementManagerFactory emf, SolrSearchQueryHandler searcher,
      HueUtility hueUtility) {
    super(emf, searcher, hueUtility);
  }

  @Override
  public InteractiveSearchResponse searchElementsV6(Integer limit, Integer offset,
      InteractiveSearchPostWrapperV6 postData) {
    // Limit and offset arrive separately from the body, and the body supplies everything else.
    InteractiveSearchParameters params = getParamsV6(limit, offset, postData);
    return searchElementsInternal(params);
  }

  /**
   * Takes the query, facet fields and facet prefix out of the wrapper and also passes the wrapper
   * itself as the last argument. A null postData throws a NullPointerException here, before any
   * search runs.
   */
  protected InteractiveSearchParameters getParamsV6(Integer limit, Integer offset,
      InteractiveSearchPostWrapperV6 postData) {
    return getParamsV5(postData.getQuery(), limit, offset, postData.getFacetFields(),
        postData.getFacetPrefix(), postData);
  }
}
