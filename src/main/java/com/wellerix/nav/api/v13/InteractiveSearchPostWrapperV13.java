package com.wellerix.nav.api.v13;

import com.wellerix.nav.api.model.FacetDateRange;
import com.wellerix.nav.api.model.FacetRange;
import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.v6.InteractiveSearchPostWrapperV6;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * V13 request body. It moves defaultFacetCounts from the V12 query parameter into the body and
 * adds facetLimit.
 */
@ApiModel(description = "Contains extra facet fields to add to the solr query.")
public class InteractiveSearchPostWrapperV13
    extends InteractiveSearchPostWrapperV6 {

  /**
   * A primitive field, so when the JSON omits it, it deserializes as false and the cached response
   * is not used.
   */
  private final boolean defaultFacetCounts;
  /**
   * A boxed field, so it is null when the JSON omits facetLimit. A value of -1 asks for all facet
   * values.
   */
  private final Integer facetLimit;

  @Override
  public void updateParams(InteractiveSearchParameters params) {
    // The V6 updates run first, so the two V13 values set afterwards take effect on the shared
    // params.
    super.updateParams(params);
    params.setFacetLimit(getFacetLimit());
    params.setDefaultFacetCounts(isDefaultFacetCounts());
  }


  /**
   * Contains extra facet fields to add to the solr query.
   *
   * @param query             query to filter elements.
   * @param facetFields       fields on which the results must be faceted
   * @param facetPrefix       limits the facet values to those starting with this prefix
   * @param facetQueries      arbitrary queries to get a facet count for
   * @param facetRanges       fields to facet numeric ranges for
   * @param facetDateRanges   fields to facet date ranges for
   * @param filterQueries     additional filter queries
   * @param defaultFacetCounts flag to indicate if the default facet counts should be used
   * @param facetLimit ability to set the max consolidated facet results returned by Solr
   */
  @JsonCreator
  public InteractiveSearchPostWrapperV13(
      @JsonProperty("query") String query,
      @JsonProperty("facetFields") List<String> facetFields,
      @JsonProperty("facetPrefix") String facetPrefix,
      @JsonProperty("facetQueries") List<String> facetQueries,
      @JsonProperty("facetRanges") List<FacetRange> facetRanges,
      @JsonProperty("facetDateRanges") List<FacetDateRange> facetDateRanges,
      @JsonProperty("filterQueries") List<String> filterQueries,
      @JsonProperty("defaultFacetCounts") boolean defaultFacetCounts,
      @JsonProperty("facetLimit") Integer facetLimit) {
    super(query, facetFields, facetPrefix, facetQueries, facetRanges,
        facetDateRanges, filterQueries);
    this.defaultFacetCounts = defaultFacetCounts;
    this.facetLimit = facetLimit;
  }

  @ApiModelProperty("The max number of facet results to return. Pass in -1 to return all facet results "
      + "(fields with lots of unique values may require more memory and processing time). "
      + "By default only the top 5 (by count) facets are returned, "
      + "except for sourceType/type fields where all results are returned. "
      + "Note that the facetLimit parameter here is different from the limit parameter which "
      + "controls the number of search results returned.")
  public Integer getFacetLimit() {
    return facetLimit;
  }

  @ApiModelProperty("Controls whether the cached default faceting results are returned, " +
      "default false. Changing the value from its default is not recommended.")
  public boolean isDefaultFacetCounts() {
    return defaultFacetCounts;
  }
}
