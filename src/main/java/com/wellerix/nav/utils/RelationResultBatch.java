package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Relation;

import java.util.List;

/**
 * One page of relations and the cursor mark that fetches the next page.
 */
public class RelationResultBatch {
  private final List<Relation> results;
  private final String cursorMark;

  public RelationResultBatch(List<Relation> results, String cursorMark) {
    this.results = results;
    this.cursorMark = cursorMark;
  }

  public List<Relation> getResults() {
    return results;
  }

  public String getCursorMark() {
    return cursorMark;
  }
}
