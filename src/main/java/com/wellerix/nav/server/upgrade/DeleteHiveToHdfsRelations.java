/*
 * Removes, in one delete-by-query, the logical-physical relations that run from Hive tables or
 * views to HDFS files, then commits.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.google.common.annotations.VisibleForTesting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteHiveToHdfsRelations extends AbstractSolrUpgrade {
  private static final Logger LOG = LoggerFactory.getLogger(
      DeleteHiveToHdfsRelations.class);

  /**
   * All five conditions must hold, so relations with other endpoint types or source types stay.
   */
  @VisibleForTesting
  static final String solrQueryForRelations =
      "type:LOGICAL_PHYSICAL AND endpoint1SourceType:HIVE AND endpoint2SourceType:HDFS"
      + " AND endpoint1Type:(TABLE OR VIEW) AND endpoint2Type:FILE";

  public DeleteHiveToHdfsRelations(int ordinal) {
    super(ordinal,
        new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
            "Delete logical physical relations from hive tables/views to hdfs files."));
  }

  @Override
  protected void upgrade() throws Exception {
    relationSolrServer.deleteByQuery(solrQueryForRelations);
    relationSolrServer.commit();
    logAndUpdateProgressMsg(LOG, "Successfully deleted table/view to file relations.");
  }

  /**
   * The empty override means the step does no post-upgrade check.
   */
  @Override
  public void validate() throws Exception {}
}
