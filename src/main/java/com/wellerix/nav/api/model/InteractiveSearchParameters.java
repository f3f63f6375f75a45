/*
 * Holds every input of one interactive search as a mutable bean. equals and hashCode cover all
 * eleven fields, so two requests with the same inputs compare equal and hash alike.
 */
package com.wellerix.nav.api.model;

import com.google.common.base.Objects;

import java.util.List;

/**
 * The parameters of one interactive search, gathered from the query parameters and the posted
 * body. Equal parameters give the same search, which the default facet counts cache relies on.
 */
public class InteractiveSearchParameters {
  private String query;
  /**
   * Boxed, so an absent limit or offset stays null, and null differs from any given value in
   * equals; for example, limit null and limit 25 make different parameters.
   */
  private Integer limit;
  private Integer offset;
  /**
   * Lists compare element by element in order, so facet fields ["a","b"] and ["b","a"] make
   * unequal parameters.
   */
  private List<String> facetFields;
  private String facetPrefix;
  private Integer facetLimit;
  private List<String> facetQueries;
  /**
   * Equality here rests on the equals methods of FacetRange and FacetDateRange.
   */
  private List<FacetRange> facetRanges;
  private List<FacetDateRange> facetDateRanges;
  private List<String> filterQueries;
  private boolean defaultFacetCounts;

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  public Integer getOffset() {
    return offset;
  }

  public void setOffset(Integer offset) {
    this.offset = offset;
  }

  public List<String> getFacetFields() {
    return facetFields;
  }

  public void setFacetFields(List<String> facetFields) {
    this.facetFields = facetFields;
  }

  public String getFacetPrefix() {
    return facetPrefix;
  }

  public void setFacetPrefix(String facetPrefix) {
    this.facetPrefix = facetPrefix;
  }

  public Integer getFacetLimit() {
    return facetLimit;
  }

  public void setFacetLimit(Integer facetLimit) {
    this.facetLimit = facetLimit;
  }

  public List<String> getFacetQueries() {
    return facetQueries;
  }

  public void setFacetQueries(List<String> facetQueries) {
    this.facetQueries = facetQueries;
  }

  public List<FacetRange> getFacetRanges() {
    return facetRanges;
  }

  public void setFacetRanges(List<FacetRange> facetRanges) {
    this.facetRanges = facetRanges;
  }

  public List<FacetDateRange> getFacetDateRanges() {
    return facetDateRanges;
  }

  public void setFacetDateRanges(List<FacetDateRange> facetDateRanges) {
    this.facetDateRanges = facetDateRanges;
  }

  public List<String> getFilterQueries() {
    return filterQueries;
  }

  public void setFilterQueries(List<String> filterQueries) {
    this.filterQueries = filterQueries;
  }

  public boolean isDefaultFacetCounts() {
    return defaultFacetCounts;
  }

  public void setDefaultFacetCounts(boolean defaultFacetCounts) {
    this.defaultFacetCounts = defaultFacetCounts;
  }

  /**
   * Every field takes part. A field added to the class must go into both equals and hashCode, or
   * searches that differ in it would wrongly match.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The exact-class test means an instance of a subclass never equals a plain instance.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    InteractiveSearchParameters that = (InteractiveSearchParameters) o;
    return defaultFacetCounts == that.defaultFacetCounts
        && Objects.equal(query, that.query)
        && Objects.equal(limit, that.limit)
        && Objects.equal(offset, that.offset)
        && Objects.equal(facetFields, that.facetFields)
        && Objects.equal(facetPrefix, that.facetPrefix)
        && Objects.equal(facetLimit, that.facetLimit)
        && Objects.equal(facetQueries, that.facetQueries)
        && Objects.equal(facetRanges, that.facetRanges)
        && Objects.equal(facetDateRanges, that.facetDateRanges)
        && Objects.equal(filterQueries, that.filterQueries);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares. Changing any of them through a setter after the
    // object is used as a hash key leaves it under its old hash, where it can no longer be found.
    return Objects.hashCode(query, limit, offset, facetFields, facetPrefix, facetLimit,
        facetQueries, facetRanges, facetDateRanges, filterQueries, defaultFacetCounts);
  }
}
