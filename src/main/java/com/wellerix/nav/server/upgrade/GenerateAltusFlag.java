/*
 * Records in the single-row NAV_ALTUS_FLAG table whether this is a new installation, meaning the
 * element index holds no documents. The row is updated if present, inserted if absent, and the
 * step fails when more than one row exists.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.utils.ModelUtils;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

import org.apache.solr.client.solrj.SolrServerException;

public class GenerateAltusFlag extends AbstractSolrUpgrade {
  public GenerateAltusFlag(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal, "Set Altus flag"));
  }

  @Override
  protected void upgrade() throws Exception {
    int rowCount = getJdbcTemplate().queryForObject("SELECT count(*) FROM NAV_ALTUS_FLAG",
        Collections.<String, Object>emptyMap(),
        Integer.class);

    // checkArgument throws IllegalArgumentException here, so duplicate rows stop the step before
    // any write.
    Preconditions.checkArgument(rowCount <= 1,
        "We have multiple rows (" + rowCount + ") for NAV_ALTUS_FLAG.");
    // Updating the existing row instead of inserting keeps the table at exactly one row when the
    // step runs again.
    if (rowCount == 1) {
      Map<String, Integer> params = Maps.newHashMap();
      params.put("newInstallation", ModelUtils.booleanToInt(isEmptyDataDir()));
      getJdbcTemplate().update(
          "update NAV_ALTUS_FLAG" + " set NEW_INSTALLATION = (:newInstallation)", params);
    } else {
      Map<String, Integer> params = Maps.newHashMap();
      params.put("newInstallation", ModelUtils.booleanToInt(isEmptyDataDir()));
      getJdbcTemplate().update("INSERT INTO NAV_ALTUS_FLAG (NEW_INSTALLATION) values "
          + "(:newInstallation)", params);
    }
  }

  @Override
  public boolean isVisible() {
    return false;
  }

  private boolean isEmptyDataDir() throws SolrServerException {
    // The flag is true only when nav_elements holds zero documents. Any element at all marks an
    // existing installation.
    long numElements = NavServerUtil.getNumDocs(elementSolrServer,
        "nav_elements");
    return (numElements == 0);
  }
}
