/*
 * JSON request body for version-6 interactive search. Jackson builds it through the @JsonCreator
 * constructor. The four facet and filter lists go to the parent class, while the query, facet
 * fields and facet prefix stay here. updateParams later copies all of these into an
 * InteractiveSearchParameters.
 */
package com.wellerix.nav.api.v6;

import com.wellerix.nav.api.model.FacetDateRange;
import com.wellerix.nav.api.model.FacetRange;
import com.wellerix.nav.api.model.InteractiveSearchParameters;
import com.wellerix.nav.api.model.InteractiveSearchPostWrapper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel("Contains extra facet fields to add to the solr query.")
public class InteractiveSearchPostWrapperV6 extends InteractiveSearchPostWrapper {
  /**
   * These fields are protected so that subclasses can reach them without the getters.
   */
  protected String query;
  protected List<String> facetFields;
  protected String facetPrefix;

  @Override
  public void updateParams(InteractiveSearchParameters params) {
    // The parent runs first and the three version-6 values are set afterwards, so they override
    // anything the parent wrote to the same parameters; null values reach the setters unchanged.
    super.updateParams(params);
    params.setQuery(getQuery());
    params.setFacetFields(getFacetFields());
    params.setFacetPrefix(getFacetPrefix());
  }

  @JsonCreator
  public InteractiveSearchPostWrapperV6(
      @JsonProperty("query") String query,
      @JsonProperty("facetFields") List<String> facetFields,
      @JsonProperty("facetPrefix") String facetPrefix,
      @JsonProperty("facetQueries") List<String> facetQueries,
      @JsonProperty("facetRanges") List<FacetRange> facetRanges,
      @JsonProperty("facetDateRanges") List<FacetDateRange> facetDateRanges,
      @JsonProperty("filterQueries") List<String> filterQueries) {

    super(facetQueries, facetRanges, facetDateRanges, filterQueries);
    this.query = query;
    this.facetFields = facetFields;
    this.facetPrefix = facetPrefix;
  }

  @ApiModelProperty("Query to filter elements. Try * for testing.")
  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  @ApiModelProperty("Fields on which the results must be faceted. Try sourceType for " +
      "testing.")
  public List<String> getFacetFields() {
    return facetFields;
  }

  public void setFacetFields(List<String> facetFields) {
    this.facetFields = facetFields;
  }

  /**
   * Swagger describes the prefix with an example: a prefix of in_ keeps the tag facet value in_x
   * but drops out_x.
   */
  @ApiModelProperty("Limits the facet values to only those that start with the " +
      "specified prefix. E.g. If we are faceting on tags, and there are tags starting " +
      "with in_ and out_, we can limit faceting to those starting with in_ by " +
      "setting this parameter to in_")
  public String getFacetPrefix() {
    return facetPrefix;
  }

  public void setFacetPrefix(String facetPrefix) {
    this.facetPrefix = facetPrefix;
  }
}
