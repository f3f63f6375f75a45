/*
 * Adds one boolean sourceTemplate field to the element schema.
 */
package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;

/**
 * This upgrade step adds sourceTemplate field to Solr schema.
 */
@SchemaVersion("2.11.0")
public class AddSourceTemplate extends AbstractSolrFieldUpgrade {

  public AddSourceTemplate(int ordinal) {
    super(ordinal, "Add sourceTemplate field to be used by HMS source");
  }

  @Override
  protected void upgrade() throws Exception {
    // Typed boolean, unlike the string fields added by the other 2.11.0 steps.
    addElementField(new Field("sourceTemplate", "boolean", false, true, true));
  }
}
