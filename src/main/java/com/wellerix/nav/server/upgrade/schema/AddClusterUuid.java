package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;

/**
 * This upgrade step adds fields related to cluster uuid to the Solr schema.
 *
 */
@SchemaVersion("2.13.0")
public class AddClusterUuid extends AbstractSolrFieldUpgrade {

  public AddClusterUuid(int ordinal) {
    super(ordinal, "Add cluster uuid field to Solr schema");
  }

  @Override
  protected void upgrade() throws Exception {
    // Same string type and flags as the cluster fields in AddClusterSchema.
    addElementField(new Field("clusterUuid", "string", false, true, true));
  }
}
