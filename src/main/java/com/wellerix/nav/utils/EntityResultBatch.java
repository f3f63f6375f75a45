package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Entity;

import java.util.List;

/**
 * One page of entities and the cursor mark that fetches the next page.
 */
public class EntityResultBatch {
  private final List<Entity> results;
  private final String cursorMark;

  public EntityResultBatch(List<Entity> results, String cursorMark) {
    this.results = results;
    this.cursorMark = cursorMark;
  }

  public List<Entity> getResults() {
    return results;
  }

  public String getCursorMark() {
    return cursorMark;
  }
}
