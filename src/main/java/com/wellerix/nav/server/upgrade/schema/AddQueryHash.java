package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;

/**
 * This upgrade step adds queryHash field to Solr schema.
 */
@SchemaVersion("2.10.0")
public class AddQueryHash extends AbstractSolrFieldUpgrade {
  public AddQueryHash(int ordinal) {
    super(ordinal, "Add queryHash field for Hive/Impala operations");
  }

  @Override
  protected void upgrade() throws Exception {
    // Added to the elements collection only. Relations get no queryHash field.
    addElementField(new Field("queryHash", "string", false, false, true));
  }
}
