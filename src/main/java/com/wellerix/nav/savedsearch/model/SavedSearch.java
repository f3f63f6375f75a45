/*
 * Holds one saved search as a mutable bean with id, name, query and author, and reports which of
 * name and query another instance would change.
 */
package com.wellerix.nav.savedsearch.model;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * A search a user saved (row of NAV_USER_SAVED_SEARCHES).
 */
public class SavedSearch {
  /**
   * Stays 0 until setID is called, since neither constructor sets it.
   */
  private long id;
  private String name;
  private String query;
  private String createdBy;

  public SavedSearch() {
  }

  public SavedSearch(String name, String query, String createdBy) {
    this.name = name;
    this.query = query;
    this.createdBy = createdBy;
  }

  public long getID() {
    return id;
  }

  public void setID(long id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(String createdBy) {
    this.createdBy = createdBy;
  }

  /**
   * The new values of the name and query where the other search differs from this one.
   */
  public Map<String, Object> calculateDiff(SavedSearch other) {
    // Only name and query are compared, with Guava's Objects.equal, so two nulls count as equal;
    // id and createdBy never enter the map. Example: same name, query "a" here and "b" in other
    // gives {"query": "b"}. An empty map means no change, and a null other throws
    // NullPointerException.
    Map<String, Object> diff = Maps.newHashMap();
    if (!Objects.equal(name, other.getName())) {
      diff.put("name", other.getName());
    }
    if (!Objects.equal(query, other.getQuery())) {
      diff.put("query", other.getQuery());
    }
    return diff;
  }
}
