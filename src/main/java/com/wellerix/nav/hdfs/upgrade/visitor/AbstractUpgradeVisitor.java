package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.ElementManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for upgrade tasks. It provides common functionalities for all the upgrade tasks.
 */
public abstract class AbstractUpgradeVisitor implements UpgradeVisitor {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractUpgradeVisitor.class);

  protected final String extractorRunId;
  protected final Source source;
  protected final ElementManager em;
  /**
   * Holds only the most recent visit failure; later failures overwrite earlier ones. Nothing in
   * this class clears it, so hasErrored stays true after the first failure.
   */
  protected Throwable lastError;

  @Override
  public boolean hasErrored() {
    return lastError != null;
  }

  /**
   * @param source Nav source to process.
   * @param extractorRunId Extractor run id to update entities.
   * @param em Element manager to interact with solr.
   */
  protected AbstractUpgradeVisitor(Source source, String extractorRunId, ElementManager em) {
    this.source = source;
    this.em = em;
    this.extractorRunId = extractorRunId;
  }

  @Override
  public void start() throws IOException {
  }

  @Override
  public void finish(boolean errorsOccurred) {
  }

  /**
   * Updates the entity and, if it changed, stamps it with the extractor run id. Any exception is
   * logged and kept as the last error instead of being propagated.
   */
  @Override
  public boolean visit(FileStatus status, FSEntity value) {
    try {
      boolean hasChanged = updateEntity(status, value);
      if (hasChanged) {
        // Only changed entities get the run id, so unchanged ones keep their previous run id.
        value.setExtractorRunId(extractorRunId);
      }
      return hasChanged;
    } catch (Exception e) {
      this.lastError = e;
      LOG.info("Error encountered during upgrade", e);
      return false;
    }
  }

  /**
   * Do not add entities to any collections here. Simply update attributes in the entity and return
   * true if an update is necessary. The error types thrown here will be reported back as an
   * overall error during the upgrade task.
   * @param status fileStatus for the entity
   * @param e entity to maybe be updated
   * @return true if the entity was updated, false if not
   */
  protected abstract boolean updateEntity(FileStatus status, FSEntity e);
}
