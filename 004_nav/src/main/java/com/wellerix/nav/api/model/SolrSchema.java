package com.wellerix.nav.api.model;

import java.util.Collection;

/**
 * Used just for becoming java object from the json structure of /schema/fields
 */
public class SolrSchema {
  private Collection<SchemaField> fields;

  public SolrSchema() {
  }

  public SolrSchema(Collection<SchemaField> fields) {
    this.fields = fields;
  }

  public Collection<SchemaField> getFields() {
    return fields;
  }

  public void setFields(Collection<SchemaField> fields) {
    this.fields = fields;
  }
}
