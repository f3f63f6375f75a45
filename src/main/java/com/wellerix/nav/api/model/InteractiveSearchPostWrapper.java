/*
 * Request body carrying extra Solr parameters for an interactive search: free-form facet queries,
 * numeric and date facet ranges, and filter queries. Jackson builds it through the annotated
 * constructor. updateParams then hands all four lists to an InteractiveSearchParameters instance.
 * The setters allow any list to be replaced before that hand-off.
 */
package com.wellerix.nav.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "Contains extra facet fields to add to the solr query.")
public class InteractiveSearchPostWrapper {
  private List<String> facetQueries;
  private List<FacetRange> facetRanges;
  private List<FacetDateRange> facetDateRanges;
  private List<String> filterQueries;

  /**
   * Passes each of the four lists to the matching setter on params, including null for any list
   * the request left out. It must run after the lists hold their final values, since later setter
   * calls on this wrapper replace only this object's references and do not reach params.
   */
  public void updateParams(InteractiveSearchParameters params) {
    params.setFacetQueries(this.getFacetQueries());
    params.setFacetRanges(this.getFacetRanges());
    params.setFacetDateRanges(this.getFacetDateRanges());
    params.setFilterQueries(this.getFilterQueries());
  }

  /**
   * Every key is optional, and a key missing from the JSON leaves its list null. Each element of
   * facetRanges and facetDateRanges is bound as a FacetRange or FacetDateRange object with the
   * four keys those classes declare.
   */
  @JsonCreator
  public InteractiveSearchPostWrapper(
      @JsonProperty(value = "facetQueries") List<String> facetQueries,
      @JsonProperty(value = "facetRanges") List<FacetRange> facetRanges,
      @JsonProperty(value = "facetDateRanges") List<FacetDateRange> facetDateRanges,
      @JsonProperty(value = "filterQueries") List<String> filterQueries) {
    this.facetQueries = facetQueries;
    this.facetRanges = facetRanges;
    this.facetDateRanges = facetDateRanges;
    this.filterQueries = filterQueries;
  }

  @ApiModelProperty(value = "Arbitrary facet queries. Specify a solr expression to get a facet "
      + "count for the results.<br />Example to get a count of entities created in the last week:"
      + "<br />created:[NOW/DAY-7DAYS TO NOW/DAY+1DAY]")
  public List<String> getFacetQueries() {
    return facetQueries;
  }

  /**
   * Replaces the whole list; the change reaches search parameters only if updateParams is called
   * afterwards.
   */
  public void setFacetQueries(List<String> facetQueries) {
    this.facetQueries = facetQueries;
  }

  @ApiModelProperty(value = "Fields on which to provide a numeric facet range. Required keys are "
      + "\"fieldName\", \"start\", \"end\", and \"gap\". Gap represents the size of each facet "
      + "range.<br />Example to facet the 'size' field from 0 bytes to 1GB in chunks of 1MB:<br "
      + "/>{\"fieldName\":\"size\",\"start\":0,\"end\":10000,\"gap\":1000}")
  public List<FacetRange> getFacetRanges() {
    return facetRanges;
  }

  public void setFacetRanges(List<FacetRange> facetRanges) {
    this.facetRanges = facetRanges;
  }

  @ApiModelProperty(value = "Fields on which to provide a date facet range. Required keys are "
      + "\"fieldName\", \"start\", \"end\", and \"gap\". The start and end dates are formatted as "
      + "YYYY-MM-DDThh:mm:ssZ. Gap represents the size of each facet range and uses DateMathParser"
      + " syntax (ex: \"+1YEAR\").<br />Example to facet the 'created' field from January 1st, 2010"
      + " to January 1st, 2015 in chunks of one year:<br />{\"fieldName\":\"created\",\"start\":"
      + "\"2010-01-01T00:00:00Z\",\"end\":\"2015-01-01T00:00:00Z\",\"gap\":\"+1YEAR\"}")
  public List<FacetDateRange> getFacetDateRanges() {
    return facetDateRanges;
  }

  public void setFacetDateRanges(List<FacetDateRange> facetDateRanges) {
    this.facetDateRanges = facetDateRanges;
  }

  @ApiModelProperty(value = "Additional filter queries. This is passed directly to solr and can include "
      + "a tag name.<br />Example to filter PIG and HDFS sourceTypes and save as tag \"st\":<br />"
      + "{!tag=st} sourceType:PIG OR sourceType:HDFS")
  public List<String> getFilterQueries() { return filterQueries; }

  /**
   * Filter query strings are stored unaltered, including any local-parameter prefix such as a tag,
   * and are handed on as they are by updateParams.
   */
  public void setFilterQueries(List<String> filterQueries) { this.filterQueries = filterQueries; }
}
