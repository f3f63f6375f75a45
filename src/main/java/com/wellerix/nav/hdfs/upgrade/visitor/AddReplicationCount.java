/*
 * Upgrade task that copies the replication count from each visited file status onto its entity and
 * skips directories. needUpgrade uses the same one-row query on the source's
 * UpgradeUtils.hasActiveFiles filter, and the inherited visit stamps the extractor run id on each
 * file reported as changed.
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
 * Sets replication count for files.
 */
public class AddReplicationCount extends AbstractUpgradeVisitor {
  public AddReplicationCount(Source source, String extractorRunId, ElementManager em) {
    super(source, extractorRunId, em);
  }

  @Override
  protected boolean updateEntity(FileStatus status, FSEntity e) {
    if (!status.isDir()) {
      // The cast narrows the status's replication value to int before it is stored, and every file
      // returns true whether or not the value differed.
      e.setReplication((int)status.getReplication());
      return true;
    } else {
      return false;
    }
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.REPLICATION_COUNT;
  }

  @Override
  public boolean needUpgrade() {
    Filter filter = UpgradeUtils.hasActiveFiles(source.getId());
    Collection<? extends Entity> results =
        em.query(filter.getQueryString(), 0L, 1, Lists.newArrayList(SchemaField.IDENTITY.getFieldName()));

    return CollectionUtils.isNotEmpty(results);
  }
}
