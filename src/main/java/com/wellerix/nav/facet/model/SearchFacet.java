package com.wellerix.nav.facet.model;

/**
 * A facet shown on the search page (row of NAV_SEARCH_FACETS): a default property or a custom
 * property, at a position.
 */
public class SearchFacet {
  private int facetPosition;
  private String defaultPropertyName;
  private Long customPropertyId;

  public int getFacetPosition() {
    return facetPosition;
  }

  public void setFacetPosition(int facetPosition) {
    this.facetPosition = facetPosition;
  }

  public String getDefaultPropertyName() {
    return defaultPropertyName;
  }

  public void setDefaultPropertyName(String defaultPropertyName) {
    this.defaultPropertyName = defaultPropertyName;
  }

  public Long getCustomPropertyId() {
    return customPropertyId;
  }

  public void setCustomPropertyId(Long customPropertyId) {
    this.customPropertyId = customPropertyId;
  }
}
