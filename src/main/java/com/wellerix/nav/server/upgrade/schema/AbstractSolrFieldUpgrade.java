/*
 * Adds single fields to the Solr schemas of the nav_elements and nav_relations collections during
 * upgrade, committing the matching server only when a field was actually added. Subclasses call
 * the two add methods from their upgrade(), passing one Field per call.
 */
package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persist.solr.Field;
import com.wellerix.nav.server.upgrade.AbstractSolrUpgrade;
import com.wellerix.nav.utils.UpgradeProgressInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for upgrade that involves adding fields to Solr schema.
 */
public abstract class AbstractSolrFieldUpgrade extends AbstractSolrUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractSolrFieldUpgrade.class);

  /**
   * The same ordinal numbers both this upgrade and its progress step, so the message becomes that
   * step's progress text.
   */
  public AbstractSolrFieldUpgrade(int ordinal, String message) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal, message));
  }

  /**
   * Commits only when addFieldIfNotExist returns true, so an existing field causes no commit; the
   * "Added" progress message is logged either way.
   */
  protected void addElementField(Field field) throws Exception {
    if (SolrAdminRequest.addFieldIfNotExist(adminSolrServer, "nav_elements", field)) {
      elementSolrServer.commit();
    }
    logAndUpdateProgressMsg(LOG, "Added {} to elements solr schema", field.getName());
  }

  /**
   * Mirrors addElementField against nav_relations, committing relationSolrServer instead.
   */
  protected void addRelationField(Field field) throws Exception {
    if (SolrAdminRequest.addFieldIfNotExist(adminSolrServer, "nav_relations", field)) {
      relationSolrServer.commit();
    }
    logAndUpdateProgressMsg(LOG, "Added {} to relations solr schema", field.getName());
  }
}
