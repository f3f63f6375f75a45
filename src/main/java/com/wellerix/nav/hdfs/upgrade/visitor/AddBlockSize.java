/*
 * Upgrade task that copies the HDFS block size from each visited file status onto its entity and
 * leaves directories unchanged. needUpgrade sends a one-row query with the source's
 * UpgradeUtils.hasActiveFiles filter, and the inherited visit stamps the extractor run id on each
 * entity this task reports as changed.
 */
package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.upgrade.TaskType;
import com.wellerix.nav.hdfs.upgrade.UpgradeUtils;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * Sets block size for all file entities.
 */
public class AddBlockSize extends AbstractUpgradeVisitor {
  public AddBlockSize(Source source, String extractorRunId, ElementManager em) {
    super(source, extractorRunId, em);
  }

  @Override
  protected boolean updateEntity(FileStatus status, FSEntity e) {
    // Every non-directory counts as changed even when its block size already matched, so visit
    // re-stamps the run id on each file.
    if (!status.isDir()) {
      e.setBlockSize(status.getBlockSize());
      return true;
    } else {
      return false;
    }
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.BLOCK_SIZE;
  }

  @Override
  public boolean needUpgrade() {
    Filter filter = UpgradeUtils.hasActiveFiles(source.getId());
    // Only one row and only the identity field are fetched, because only whether any match exists
    // decides the result.
    Collection<? extends Entity> results =
        em.query(filter.getQueryString(), 0L, 1, Lists.newArrayList(SchemaField.IDENTITY.getFieldName()));

    return CollectionUtils.isNotEmpty(results);
  }
}
