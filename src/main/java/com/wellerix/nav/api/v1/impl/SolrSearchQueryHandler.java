/*
 * Builds and runs Solr queries against the element store for interactive search. getSearchResponse
 * turns search parameters into a SolrQuery: it wraps the user query with QueryHelper, then adds
 * facet fields, facet queries, numeric and date range facets, and filter queries. It finishes with
 * the shared highlighting defaults and paging, and posts the query. query runs a query the caller
 * built itself, unchanged.
 */
package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.api.model.FacetDateRange;
import com.wellerix.nav.api.model.FacetRange;
import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.persist.solr.AliasedSolrParams;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.regex.Pattern;

import javax.inject.Named;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.FacetParams;
import org.apache.solr.common.params.HighlightParams;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles constructing and running Solr search queries against the element
 * store.
 */
@Component
public class SolrSearchQueryHandler {

  protected final SolrServer elementStore;

  private final SolrParams defaultElementParams;
  /**
   * With matches(), the whole field must be "type", optionally preceded by local params ending in
   * "}". "{!ex=t}type" and "Type" match, but "sourceType" does not.
   */
  private static final Pattern TYPE_FACET =
      Pattern.compile("(?:.*}\\s*)?type", Pattern.CASE_INSENSITIVE);
  private static final Pattern SOURCE_TYPE_FACET =
      Pattern.compile("(?:.*}\\s*)?sourceType", Pattern.CASE_INSENSITIVE);

  @Autowired
  public SolrSearchQueryHandler(@Named("elementStore") SolrServer elementStore) {
    this.elementStore = elementStore;

    // Set default search params
    ModifiableSolrParams params = new AliasedSolrParams();
    params.set(HighlightParams.HIGHLIGHT, true);
    // Return the names of all fields with matching terms
    params.set(HighlightParams.FIELDS, "*");
    this.defaultElementParams = params;
  }

  QueryResponse getSearchResponse(InteractiveSearchParameters interactiveParams) {
    // Null and empty names are removed in place from the caller's own facet list. getFacetFields
    // must not return null, since it is used directly here and below.
    Iterables.removeIf(interactiveParams.getFacetFields(), new Predicate<String>() {
      @Override
      public boolean apply(String input) {
        return Strings.isNullOrEmpty(input);
      }
    });
    // add additional internal fields to the user specified query string
    QueryHelper queryHelper = new QueryHelper();
    // A blank user query becomes an empty query string here, because QueryHelper returns "" in
    // that case.
    SolrQuery solrQuery = new SolrQuery(queryHelper.buildSearchableEntitiesQuery(
        interactiveParams.getQuery()));

    // Facet settings apply only when a field remains after the removal above. Facet queries,
    // ranges and filters below are added either way.
    if (interactiveParams.getFacetFields().size() > 0) {
      solrQuery.setFacet(true);
      solrQuery.setFacetSort(FacetParams.FACET_SORT_COUNT);
      if (interactiveParams.getFacetLimit() != null) {
        solrQuery.setFacetLimit(interactiveParams.getFacetLimit());
      }
      for (String field : interactiveParams.getFacetFields()) {
        solrQuery.addFacetField(field);
        // This code ensures that we get a count for all values for type field. Otherwise
        // the default value is 100 and only the 100 most frequent values are returned.
        if (TYPE_FACET.matcher(field).matches()) {
          // The per-field limit always names the field "type", so "{!ex=t}type" also gets
          // f.type.facet.limit=-1, meaning no limit on returned values.
          solrQuery.set("f.type.facet.limit", -1);
        } else if (SOURCE_TYPE_FACET.matcher(field).matches()) {
          // Same handling for sourceType
          solrQuery.set("f.sourceType.facet.limit", -1);
        }
      }
      if (interactiveParams.getFacetPrefix() != null) {
        // The facet prefix is matched in lower case.
        solrQuery.setFacetPrefix(interactiveParams.getFacetPrefix().toLowerCase());
      }
    }
    if (interactiveParams.getFacetQueries() != null) {
      for (String query : interactiveParams.getFacetQueries()) {
        solrQuery.addFacetQuery(query);
      }
    }
    if (interactiveParams.getFacetRanges() != null) {
      for (FacetRange range : interactiveParams.getFacetRanges()) {
        String field = range.getFieldName();
        int start = range.getStart();
        int end = range.getEnd();
        int gap = range.getGap();
        solrQuery.addNumericRangeFacet(field, start, end, gap);
      }
    }
    if (interactiveParams.getFacetDateRanges() != null) {
      for (FacetDateRange range : interactiveParams.getFacetDateRanges()) {
        String field = range.getFieldName();
        Date start = range.getStart();
        Date end = range.getEnd();
        String gap = range.getGap();
        solrQuery.addDateRangeFacet(field, start, end, gap);
      }
    }

    if (interactiveParams.getFilterQueries() != null) {
      for (String fq : interactiveParams.getFilterQueries()) {
        solrQuery.addFilterQuery(fq);
      }
    }

    // Add the default element parameters.
    solrQuery.add(defaultElementParams);

    // The limit becomes the number of rows and the offset becomes the start position in the result
    // list.
    solrQuery.setRows(interactiveParams.getLimit());
    solrQuery.setStart(interactiveParams.getOffset());

    try {
      // The query is sent as POST, which keeps long query strings out of the URL. A
      // SolrServerException is rethrown unchecked.
      return elementStore.query(solrQuery, SolrRequest.METHOD.POST);
    } catch (SolrServerException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Execute the given query.
   * @param solrQuery the query to run
   * @return the query response
   */
  public QueryResponse query(SolrQuery solrQuery) throws SolrServerException {
    // Uses SolrServer's default request method rather than POST, and adds none of the defaults or
    // QueryHelper wrapping above.
    return elementStore.query(solrQuery);
  }
}
