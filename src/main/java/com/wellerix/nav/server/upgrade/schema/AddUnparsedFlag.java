package com.wellerix.nav.server.upgrade.schema;

import com.wellerix.nav.persist.solr.Field;
import com.wellerix.nav.search.SchemaField;

/**
 * This upgrade step adds the unparsed flag field to the Solr schema.
 *
 */
@SchemaVersion("2.15.0")
public class AddUnparsedFlag extends AbstractSolrFieldUpgrade {

  public AddUnparsedFlag(int ordinal) {
    super(ordinal, "Add unparsed flag to Solr schema");
  }

  @Override
  protected void upgrade() throws Exception {
    // The name comes from SchemaField.UNPARSED, so renaming that constant changes the field this
    // step adds.
    addElementField(new Field(SchemaField.UNPARSED.getFieldName(), "boolean", false, true, true));
  }
}
