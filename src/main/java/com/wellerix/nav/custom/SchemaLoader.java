/*
 * Rebuilds the schema of the nav_elements core so that it contains the custom property fields
 * stored through the DAO. restoreCustomElementFields reads every custom property, adds them
 * through a SchemaManagerImpl on the element server, and then reloads the core through the admin
 * server. safeElementSchemaReset backs up the managed schema, reloads the schema from
 * element_schema.xml and re-adds the custom fields. On any failure it restores the backup and
 * rethrows.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.persist.SchemaManager;
import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persistence.relational.dao.CustomModelDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.util.Collection;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaLoader {
  private static final Logger LOG = LoggerFactory.getLogger(SchemaLoader.class);
  private final NavOptions options;
  private final SolrServer elementSolrServer;
  private final HttpSolrServer adminSolrServer;
  private final CustomModelDAO dao;

  public SchemaLoader(
      NavOptions options,
      SolrServer elementSolrServer,
      HttpSolrServer adminSolrServer,
      CustomModelDAO dao) {

    this.options = options;
    this.dao = dao;
    this.elementSolrServer = elementSolrServer;
    this.adminSolrServer = adminSolrServer;
  }

  /**
   * Adds the custom elements back to the elements schema
   *
   */
  public void restoreCustomElementFields() throws Exception {
    Collection<CustomProperty> customProperties = dao.getAllProperties();
    SchemaManager schemaManager = new SchemaManagerImpl(elementSolrServer);
    schemaManager.createProperties(customProperties);
    // The core is reloaded only after every field has been created, so one reload picks up the
    // whole set.
    SolrAdminRequest.reloadCore(adminSolrServer, "nav_elements");
  }

  /**
   * Resets the elements schema and re-adds the custom fields; on failure the
   * backed-up schema is restored.
   */
  public void safeElementSchemaReset() {
    String coreName = "nav_elements";
    // The backup is taken first so the catch block below has a copy to restore even when the reset
    // itself fails.
    SolrAdminRequest.backupManagedSchemaPath(options, coreName);
    try {
      SolrAdminRequest.reloadSchema(
          options, adminSolrServer, coreName, "element_schema.xml");
      this.restoreCustomElementFields();
    } catch (Exception e) {
      // The failure is logged, the saved schema restored, and the original exception rethrown
      // unchecked so callers still see that the reset failed.
      LOG.warn("Could not reset schema, restoring original schema", e);
      SolrAdminRequest.restoreElementSchema(options, adminSolrServer);
      LOG.info("Original managed-schema for elements core restored");
      throw Throwables.propagate(e);
    }
  }
}
