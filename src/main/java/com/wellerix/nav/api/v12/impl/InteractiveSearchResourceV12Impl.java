/*
 * Serves V12 interactive searches through the inherited V6 search path while keeping one cached
 * Solr response for default-facet-count queries. Solr calls go through the overridden
 * getSolrResponse, which answers from the cache when the parameters match. A scheduled task
 * re-runs the cached parameters to refresh that response. Both cache fields are only touched under
 * the instance lock.
 */
package com.wellerix.nav.api.v12.impl;

import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.impl.SolrSearchQueryHandler;
import com.wellerix.nav.api.v12.InteractiveSearchResourceV12;
import com.wellerix.nav.api.v6.InteractiveSearchPostWrapperV6;
import com.wellerix.nav.api.v6.impl.InteractiveSearchResourceV6Impl;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.utils.HueUtility;
import com.google.common.base.Optional;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Provides the server side implementation for the V12 interactive API. Responses for the
 * default facet counts query are cached and refreshed periodically.
 */
@Component("interactiveResourceV12")
public class InteractiveSearchResourceV12Impl extends InteractiveSearchResourceV6Impl
    implements InteractiveSearchResourceV12 {

  /**
   * Spring fixedDelay in milliseconds: 600000 ms waits ten minutes after one refresh ends before
   * the next one starts.
   */
  public static final int DEFAULT_FACET_COUNTS_REFRESH_PERIOD = 600000;

  private static final Logger LOG = LoggerFactory
      .getLogger(InteractiveSearchResourceV12Impl.class);

  /**
   * Parameters and response of the single cached default-facet query, stored together so the
   * response always answers these parameters.
   */
  private InteractiveSearchParameters defaultFacetCountsSearchQueryParams;
  private QueryResponse defaultFacetCountsQueryResponse;

  @Autowired
  public InteractiveSearchResourceV12Impl(ElementManagerFactory emf,
      SolrSearchQueryHandler searcher, HueUtility hueUtility) {
    super(emf, searcher, hueUtility);
  }

  @Override
  public InteractiveSearchResponse searchElementsV12(Integer limit,
      Integer offset, boolean defaultFacetCounts,
      InteractiveSearchPostWrapperV6 postData) {
    InteractiveSearchParameters params = getParamsV12(limit, offset,
        defaultFacetCounts, postData);
    return searchElementsInternal(params);
  }

  private InteractiveSearchParameters getParamsV12(Integer limit,
      Integer offset, boolean defaultFacetCounts,
      InteractiveSearchPostWrapperV6 postData) {
    InteractiveSearchParameters params = getParamsV6(limit, offset, postData);
    params.setDefaultFacetCounts(defaultFacetCounts);
    return params;
  }

  @Override
  @Scheduled(fixedDelay = InteractiveSearchResourceV12Impl
      .DEFAULT_FACET_COUNTS_REFRESH_PERIOD)
  public void refreshDefaultFacetCounts() {
    InteractiveSearchParameters cachedParams;
    synchronized (this) {
      // Read the parameters under the lock, then run the slow Solr query outside it so that
      // searches are not blocked.
      cachedParams = defaultFacetCountsSearchQueryParams;
    }
    // Nothing is refreshed until a default-facet search has filled the cache.
    if (cachedParams != null && emf.getSecondsSinceLastCommit() <
          InteractiveSearchResourceV12Impl.DEFAULT_FACET_COUNTS_REFRESH_PERIOD) {
        // Calls the parent directly, because the override would return the cached response instead
        // of re-querying.
        QueryResponse refreshed = super.getSolrResponse(cachedParams);
        synchronized (this) {
          // Reference check: if a search replaced the cached parameters in the meantime, this
          // result belongs to the old ones and is dropped.
          if (cachedParams == defaultFacetCountsSearchQueryParams) {
            defaultFacetCountsQueryResponse = refreshed;
          }
        }
    }
  }

  @Override
  protected QueryResponse getSolrResponse(InteractiveSearchParameters params) {
    Optional<QueryResponse> queryResponse = getCachedResponse(params);
    if (!queryResponse.isPresent()) {
      QueryResponse solrResponse = super.getSolrResponse(params);
      setCache(params, solrResponse);
      return solrResponse;
    } else {
      return queryResponse.get();
    }
  }

  private synchronized void setCache(InteractiveSearchParameters params,
      QueryResponse queryResponse) {
    // Holds one entry only: each default-facet query overwrites the previous pair, and other
    // queries are not stored.
    if (params.isDefaultFacetCounts()) {
      defaultFacetCountsSearchQueryParams = params;
      defaultFacetCountsQueryResponse = queryResponse;
    }
  }

  private synchronized Optional<QueryResponse> getCachedResponse(
      InteractiveSearchParameters params) {
    // A hit needs a default-facet query equal to the stored parameters; otherwise absent is
    // returned, and the caller queries Solr and caches the result.
    if (params.isDefaultFacetCounts() && defaultFacetCountsQueryResponse != null &&
        defaultFacetCountsSearchQueryParams.equals(params)) {
      return Optional.of(defaultFacetCountsQueryResponse);
    }
    return Optional.<QueryResponse>absent();
  }
}
