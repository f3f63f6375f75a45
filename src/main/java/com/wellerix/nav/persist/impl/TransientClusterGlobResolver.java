package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Matcher;

import org.javatuples.Triplet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves globbed HDFS paths in Transient Clusters.
 */
public class TransientClusterGlobResolver implements FilesystemPathResolver {

  private static final Logger LOG = LoggerFactory.getLogger(TransientClusterGlobResolver.class);

  /**
   * Given a set of filesystem entity IDs attempts to find a directory structure
   * within the path that can be matched to an entity.
   */
  @Override
  @VisibleForTesting
  public Iterable<String> resolveGlobs(OperationExecution opExec,
      Iterable<String> fsEntityIds) {
    // Every id is split before any path is rewritten, so one id that cannot be split stops the
    // work early.
    List<Triplet<String, String, String>> fsEntitiesAndPaths = Lists.newLinkedList();

    // Get URLs (systems) and paths from the filesystem entity IDs.
    for (String fsEntityId : fsEntityIds) {
      String[] idParts = HdfsIdGenerator.getFsIdParts(fsEntityId);
      // If any single id lacks a URL and a path, the whole input is returned unchanged and nothing
      // collected so far is used.
      if (idParts.length < 2) {
        // URL and path not found, so give up and return paths from input.
        return fsEntityIds;
      }
      // Tuple is fsEntityId, URL, and path
      fsEntitiesAndPaths.add(new Triplet<>(fsEntityId, idParts[0], idParts[1]));
    }

    // For each path removed the glob portion, use the parent
    List<String> unglobbedPaths = Lists.newLinkedList();
    for (Triplet<String, String, String> fsEntityAndPath : fsEntitiesAndPaths) {
      String url = fsEntityAndPath.getValue1();
      String elemPath = fsEntityAndPath.getValue2();
      Matcher globMatcher = AbstractMRLinker.GLOB_PATTERN.matcher(elemPath);
      // If there is a glob in the path
      if (globMatcher.find()) {
        int slashBeforeGlob = elemPath.lastIndexOf("/", globMatcher.start());
        String pathPrefix = elemPath.substring(0, slashBeforeGlob);
        // A glob in the first segment, as in /logs*, leaves an empty prefix, which becomes the
        // root.
        if (pathPrefix.isEmpty()) {
          pathPrefix = "/";
        }
        unglobbedPaths.add(HdfsIdGenerator.generateHDFSPathRef(url + pathPrefix));
      } else {
        // A path without a glob keeps its original entity id rather than a regenerated one.
        unglobbedPaths.add(fsEntityAndPath.getValue0());
      }
    }

    // This list is empty only when the input was empty, because each collected id adds exactly one
    // path.
    if (unglobbedPaths.isEmpty()) {
      LOG.trace("Unable to resolve globs for operation execution: [{}], entityIds [{}]",
          opExec.getIdentity(), Iterables.toString(fsEntityIds));
    }
    return unglobbedPaths;
  }
}
