/*
 * Upgrade task that copies extended attributes from each visited file status onto its entity as
 * technical properties and records the encryption zone key name when there is one. needUpgrade
 * sends a one-row query built with UpgradeUtils.hasHdfsEntities for the source.
 */
package com.wellerix.nav.hdfs.upgrade.visitor;

import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.HdfsExtractorUtils;
import com.wellerix.nav.hdfs.client.AbstractXAttrUtil;
import com.wellerix.nav.hdfs.extractor.VersionString;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.hdfs.upgrade.TaskType;
import com.wellerix.nav.hdfs.upgrade.UpgradeUtils;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates the extended attributes and the encryption zone key name of HDFS entities.
 */
public class UpdateXAttrs extends AbstractUpgradeVisitor {
  private static final Logger LOG = LoggerFactory.getLogger(UpdateXAttrs.class);
  /**
   * Chooses the extended-attribute helper; if none exists for this version, every visit returns
   * false and changes nothing.
   */
  private final String cdhFullVersion;

  public UpdateXAttrs(Source source, String extractorRunId,
                      ElementManager em, String cdhFullVersion) {
    super(source, extractorRunId, em);
    this.cdhFullVersion = cdhFullVersion;
  }

  @Override
  public TaskType getTaskType() {
    return TaskType.UPDATE_XATTRS;
  }

  @Override
  protected boolean updateEntity(FileStatus status, FSEntity e) {
    AbstractXAttrUtil xAttrUtil = HdfsExtractorUtils.newXAttrHelper(VersionString.of(cdhFullVersion))
        .orNull();
    if (xAttrUtil == null) {
      return false;
    }
    // The pair holds the encryption zone key name as value0, which may be null, and the attribute
    // map as value1.
    Pair<String, Map<String, String>> returnVals = xAttrUtil.fsXattrsToMap(status.getxAttrs());
    boolean didUpdate = false;
    // Each part counts as a change on its own; for example, an empty map together with a key name
    // still returns true.
    if (returnVals.getValue1().size() > 0) {
      e.addTechnicalProperties(returnVals.getValue1());
      didUpdate = true;
    }
    if (returnVals.getValue0() != null) {
      e.setEZKeyName(returnVals.getValue0());
      didUpdate = true;
    }
    return didUpdate;
  }

  @Override
  public boolean needUpgrade() {
    Filter filter = UpgradeUtils.hasHdfsEntities(source.getId(), true);
    Collection<? extends Entity> results =
        em.query(filter.getQueryString(), 0L, 1, Lists.newArrayList(SchemaField.IDENTITY.getFieldName()));
    return CollectionUtils.isNotEmpty(results);
  }
}
