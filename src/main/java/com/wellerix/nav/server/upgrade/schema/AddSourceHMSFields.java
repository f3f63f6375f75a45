/*
 * Adds four string fields for HMS database host, name, port and user to the element schema.
 */
package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;

/**
 * This upgrade step adds hmsDb related fields to Solr schema.
 *
 */
@SchemaVersion("2.11.0")
public class AddSourceHMSFields extends AbstractSolrFieldUpgrade {

  public AddSourceHMSFields(int ordinal) {
    super(ordinal, "Add hmsDb related fields to be used by HMS source");
  }

  /**
   * Public here, while the sibling steps declare upgrade() protected. Each field is added in order
   * and committed separately when new.
   */
  @Override
  public void upgrade() throws Exception {
    addElementField(new Field("hmsDbHost", "string", false, false, true));
    addElementField(new Field("hmsDbName", "string", false, false, true));
    // The port is stored as a string field, not a numeric one.
    addElementField(new Field("hmsDbPort", "string", false, false, true));
    addElementField(new Field("hmsDbUser", "string", false, false, true));
  }
}
