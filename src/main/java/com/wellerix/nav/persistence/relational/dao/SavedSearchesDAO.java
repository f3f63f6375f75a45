/*
 * Declares per-user storage of SavedSearch objects: listing by user, creating one that returns a
 * long id, and fetching, updating or deleting by id.
 */
package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.savedsearch.model.SavedSearch;

import java.util.Collection;

/**
 * Persistence methods for {@link SavedSearch}.
 */
public interface SavedSearchesDAO {

  Collection<SavedSearch> getSavedSearches(String user);

  long createSavedSearch(SavedSearch newSavedSearch);

  void deleteSavedSearch(long id, String user);

  SavedSearch getSavedSearchByID(long id, String user);

  void updateSavedSearch(long id, SavedSearch newSavedSearch);
}
