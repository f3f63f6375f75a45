/*
 * Builds the upgrade visitor for a TaskType and gives every visitor it makes the same source,
 * extractor run id and element manager. The constructor rejects a null source, a null manager and
 * a null or empty run id, so no visitor is built without them.
 */
package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.upgrade.TaskType;
import com.wellerix.nav.persist.ElementManager;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

/**
 * Provides visitor implementations for HDFS upgrade tasks.
 */
public class UpgradeVisitorFactory {
  private final Source source;
  private final String extractorRunId;
  private final ElementManager em;

  public UpgradeVisitorFactory(Source source, String extractorRunId, ElementManager em) {
    Preconditions.checkNotNull(source);
    Preconditions.checkArgument(StringUtils.isNotEmpty(extractorRunId));
    Preconditions.checkNotNull(em);

    this.source = source;
    this.extractorRunId = extractorRunId;
    this.em = em;
  }

  /**
   * Creates a visitor for the provided task.  Note that batchSize and cdhFullVersion
   * are only used by specific visitor types.
   */
  public UpgradeVisitor createVisitor(TaskType task, int batchSize, String cdhFullVersion) {
    Preconditions.checkNotNull(task);
    switch (task) {
    // batchSize reaches only CheckDeletedEntity and SetMissingHdfsAttributes, and cdhFullVersion
    // reaches only SetMissingHdfsAttributes and UpdateXAttrs; the other visitors ignore both.
    case UNDELETE:
      return new CheckDeletedEntity(source, extractorRunId, em, batchSize);
    case BLOCK_SIZE:
      return new AddBlockSize(source, extractorRunId, em);
    case REPLICATION_COUNT:
      return new AddReplicationCount(source, extractorRunId, em);
    case SET_MISSING_ATTRIBUTES:
      return new SetMissingHdfsAttributes(source, extractorRunId, em, batchSize, cdhFullVersion);
    case UPDATE_XATTRS:
      return new UpdateXAttrs(source, extractorRunId, em, cdhFullVersion);
    // A TaskType value with no case above fails here with UnsupportedOperationException rather
    // than returning null.
    default:
      throw new UnsupportedOperationException();
    }
  }
}
