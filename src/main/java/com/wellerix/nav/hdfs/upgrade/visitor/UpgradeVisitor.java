package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.upgrade.TaskType;

import java.io.IOException;

/**
 * API for any upgrade task.
 */
public interface UpgradeVisitor {

  /**
   * Indicates whether any visit caused an exception.
   */
  boolean hasErrored();

  /**
   * Returns the type of upgrade task this implements.
   */
  TaskType getTaskType();

  /**
   * Determines if an upgrade is *necessary* for the source.
   *
   * @return true if any of the entities need to be upgraded.
   */
  boolean needUpgrade();

  /**
   * Hook for performing tasks before an iterative upgrade process begins.
   * Implementing classes should rethrow any exceptions as {@link IOException}s.
   * Note that implementing this method is optional.
   */
  void start() throws IOException;

  /**
   * Hook for performing tasks after an iterative upgrade process completes.
   * Note that implementing this method is optional.
   */
  void finish(boolean errorsOccurred);

  /**
   * Performs upgrade work on the given value.  Note that for performance reasons,
   * implementing types should not explicitly store entities and instead
   * use batching to commit.
   * @return true if the given value has been updated and false otherwise.
   */
  boolean visit(FileStatus status, FSEntity value);
}
