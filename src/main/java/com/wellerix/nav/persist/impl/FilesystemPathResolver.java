package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.OperationExecution;

/**
 * Common interface for services which can resolve filesystem paths with globs in them into actual FS entities.
 */
public interface FilesystemPathResolver {
  /**
   * Resolves the entities represented by the given glob paths.
   * @param operationExecution the operation execution the globs belong to
   * @param globs paths which may contain globs
   * @return paths which do not contain globs
   */
  Iterable<String> resolveGlobs(OperationExecution operationExecution, Iterable<String> globs);
}
