/*
 * Serves interactive search by packing the request arguments into an InteractiveSearchParameters
 * object and rewriting its query through ApiUtils.updateQuery with an open ElementManager. The
 * query then runs through the SolrSearchQueryHandler, and the returned Solr documents are turned
 * into entities. The entities are returned with Solr's timing, paging, highlighting and facet
 * data. The protected steps can be overridden one at a time.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchResponse;
import com.wellerix.nav.api.v1.InteractiveSearchResource;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;

import java.util.List;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("interactiveResourceV1")
public class InteractiveSearchResourceImpl implements InteractiveSearchResource {
  protected final ElementManagerFactory emf;
  protected final SolrSearchQueryHandler searcher;

  @Autowired
  public InteractiveSearchResourceImpl(ElementManagerFactory emf, SolrSearchQueryHandler searcher) {
    this.emf = emf;
    this.searcher = searcher;
  }

  @Override
  public InteractiveSearchResponse searchElements(String query, Integer limit, Integer offset,
      List<String> facetFields, String facetPrefix) {
    InteractiveSearchParameters params = getParams(query, limit, offset, facetFields, facetPrefix);
    return searchElementsInternal(params);
  }

  protected InteractiveSearchParameters getParams(String query, Integer limit, Integer offset,
      List<String> facetFields, String facetPrefix) {
    InteractiveSearchParameters params = new InteractiveSearchParameters();
    params.setQuery(query);
    params.setLimit(limit);
    params.setOffset(offset);
    params.setFacetFields(facetFields);
    params.setFacetPrefix(facetPrefix);
    return params;
  }

  protected InteractiveSearchResponse searchElementsInternal(InteractiveSearchParameters params) {
    try (ElementManager em = emf.createElementManager()) {
      // The rewritten query replaces the one in params before the search, so the searcher receives
      // it rather than the caller's raw text; the ElementManager is closed only after the
      // documents have been turned into entities.
      String updatedQuery = ApiUtils.updateQuery(em, params.getQuery());
      params.setQuery(updatedQuery);
      QueryResponse response = getSolrResponse(params);
      List<Entity> entities = em.fromDocuments(response.getResults());
      return formatResponse(params, entities, response);
    }
  }

  protected QueryResponse getSolrResponse(InteractiveSearchParameters params) {
    return searcher.getSearchResponse(params);
  }

  protected InteractiveSearchResponse formatResponse(InteractiveSearchParameters params,
      List<Entity> entities, QueryResponse solrResponse) {
    // Start offset and total hit count come from Solr's result list, while the limit echoed back
    // is the requested one from params, not the number of entities returned.
    return new InteractiveSearchResponse(
        solrResponse.getQTime(),
        solrResponse.getResults().getStart(),
        solrResponse.getResults().getNumFound(),
        params.getLimit(),
        entities,
        solrResponse.getHighlighting(),
        solrResponse.getFacetFields());
  }

}
