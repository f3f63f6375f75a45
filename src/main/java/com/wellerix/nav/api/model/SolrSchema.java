package com.wellerix.nav.api.model;

import com.wellerix.nav.persist.solr.Field;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;

/**
 * Used just for becoming java object from the json structure of /schema/fields
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrSchema {
  private Collection<Field> fields;

  public SolrSchema() {
  }

  public SolrSchema(Collection<Field> fields) {
    this.fields = fields;
  }

  public Collection<Field> getFields() {
    return fields;
  }

  public void setFields(Collection<Field> fields) {
    this.fields = fields;
  }
}
