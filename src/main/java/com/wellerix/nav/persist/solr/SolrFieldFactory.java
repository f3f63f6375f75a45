package com.wellerix.nav.persist.solr;

import com.wellerix.nav.persist.solr.field.SolrField;

/**
 * Makes field handles for Solr fields known only by name, such as managed properties.
 */
public class SolrFieldFactory {

  public SolrField<String> createString(String fieldName) {
    return new SolrField<String>(fieldName);
  }
}
