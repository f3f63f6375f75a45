package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.OperationExecution;

/**
 * This class is a no-op for S3: the whole globbing resolution is ignored.
 */
public class S3GlobResolver implements FilesystemPathResolver {

  /**
   * This method will just return the specific fsEntityIds instead of the expanded globs
   */
  @Override
  public Iterable<String> resolveGlobs(OperationExecution opExec, Iterable<String> fsEntityIds) {
    // Ids are returned exactly as given, so glob characters in S3 paths are never expanded.
    return fsEntityIds;
  }

}
