package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.hadoop.fs.GlobPattern;
import org.javatuples.Triplet;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves globs for file system paths by matching them against the HDFS
 * children that were valid while the operation execution ran.
 */
public class PersistentClusterGlobResolver implements FilesystemPathResolver {
  private static final Logger LOG = LoggerFactory.getLogger(PersistentClusterGlobResolver.class);
  private final LinkerDao linkerDao;

  public PersistentClusterGlobResolver(LinkerContext context) {
    this.linkerDao = new LinkerDao(context);
  }

  @VisibleForTesting
  @Override
  public Iterable<String> resolveGlobs(OperationExecution opExec, Iterable<String> fsEntityIds) {
    // split the source fs path identity (full url) to get host and resource
    List<Triplet<String, String, String>> fsEntitiesAndPaths = Lists.newLinkedList();
    // If any id cannot be split into host and path, the original input is returned unchanged. This
    // includes ids earlier in the loop that did split.
    for (String fsEntityId : fsEntityIds) {
      String[] idParts = HdfsIdGenerator.getFsIdParts(fsEntityId);
      if (idParts.length < 2) { // ids that cannot be split are not resolved
        return fsEntityIds; // no glob resolution
      }
      // The triplet holds the full id, the url part and the path part, in that order.
      fsEntitiesAndPaths.add(new Triplet<String, String, String>(fsEntityId, idParts[0], idParts[1]));
    }

    Instant startTime = opExec.getStarted();
    Instant endTime = opExec.getEnded();

    List<String> unglobbedPaths = Lists.newLinkedList();
    for (Triplet<String,String,String> fsEntityAndPath : fsEntitiesAndPaths) {
      String url = fsEntityAndPath.getValue1();
      String elemPath = fsEntityAndPath.getValue2();
      Matcher globMatcher = AbstractMRLinker.GLOB_PATTERN.matcher(elemPath);
      if (globMatcher.find()) {
        int slashBeforeGlob = elemPath.lastIndexOf("/", globMatcher.start());
        String pathPrefix = elemPath.substring(0, slashBeforeGlob);
        // A glob in the first element finds the slash at index 0 and gives an empty prefix, so the
        // root is listed instead.
        if (pathPrefix.isEmpty()) { // special case: first element is a glob
          pathPrefix = "/";
        }
        // Only children valid between the execution's start and end are candidates for the glob.
        Collection<String> childrenPaths = linkerDao.getValidHdfsChildren(pathPrefix, startTime, endTime);
        Collection<String> childIds = filterChildren(childrenPaths, url, elemPath);
        unglobbedPaths.addAll(childIds);
      } else { // not a globable path
        // keep unchanged
        unglobbedPaths.add(fsEntityAndPath.getValue0());
     }
    }

    // A glob matching no child contributes no ids. The result is empty only when every element was
    // such a glob.
    if (unglobbedPaths.isEmpty()) { // did not expand any of the elements
      LOG.trace("Unable to resolve globs for operation execution: [{}], entityIds [{}]",
          opExec.getIdentity(), Iterables.toString(fsEntityIds));
    }

    return unglobbedPaths;
  }

  /**
   * Children are matched against the whole glob path. Each match becomes an HDFS id by prefixing
   * the url part.
   */
  private Collection<String> filterChildren(Collection<String> childrenPaths, String url, String path) {
    GlobPattern pattern = new GlobPattern(path);
    List<String> matchingChildren = Lists.newLinkedList();
    for (String fsPath : childrenPaths) {
      if (pattern.matches(fsPath)) {
        matchingChildren.add(HdfsIdGenerator.generateHDFSPathRef(url + fsPath));
      }
    }
    return matchingChildren;
  }

}
