/*
 * Adapts a SolrJ SolrInputDocument to the SolrDoc interface; each method delegates to the wrapped
 * document, and both setters replace any existing values of the field.
 */
package com.wellerix.nav.server.upgrade;

import java.util.Collection;

import org.apache.solr.common.SolrInputDocument;

/**
 * SolrInput Document implementation of the {@link SolrDoc} interface.
 */
public class NavSolrInputDocument implements SolrDoc {
  private SolrInputDocument document;

  public NavSolrInputDocument(SolrInputDocument document) {
    this.document = document;
  }

  @Override
  public <T> T getFieldValue(String field) {
    // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller, not
    // here.
    return (T)document.getFieldValue(field);
  }

  @Override
  public <T> Collection<T> getFieldValues(String field) {
    return (Collection<T>)document.getFieldValues(field);
  }

  @Override
  public <T> void setFieldValue(String field, T value) {
    document.setField(field, value);
  }

  @Override
  public <T> void setFieldValues(String field, Collection<T> value) {
    document.setField(field, value);
  }
}
