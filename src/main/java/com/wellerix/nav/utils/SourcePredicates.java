/*
 * Holds one shared SourcePredicate that accepts every source and file system entity id, for
 * callers that need no filtering.
 */
package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Source;

public class SourcePredicates {

  private static final SourcePredicate ALWAYS_TRUE = new SourcePredicate() {
    @Override
    public boolean apply(Source source, String fsEntityId) {
      return true;
    }
  };

  public static SourcePredicate getAlwaysTruePredicate() {
    return ALWAYS_TRUE;
  }
}
