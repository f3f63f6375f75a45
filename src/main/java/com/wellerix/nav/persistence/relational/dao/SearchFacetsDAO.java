/*
 * Declares reading every SearchFacet and storing a given collection of them.
 */
package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.facet.model.SearchFacet;

import java.util.Collection;

/**
 * Persistence methods for {@link SearchFacet}.
 */
public interface SearchFacetsDAO {

  Collection<SearchFacet> getFacets();

  void setFacets(Collection<SearchFacet> searchFacets);
}
