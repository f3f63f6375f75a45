package com.wellerix.nav.utils;

import com.wellerix.nav.core.model.Source;

/**
 * Decides whether a file system entity id of a source can be linked.
 */
public interface SourcePredicate {
  boolean apply(Source source, String fsEntityId);
}
