/*
 * Wraps a SolrDocument behind the SolrDoc interface. Each method delegates to the wrapped
 * document, reads use unchecked casts to the caller's type, and both setters call setField,
 * replacing any earlier value.
 */
package com.wellerix.nav.server.upgrade;

import java.util.Collection;

import org.apache.solr.common.SolrDocument;

/**
 * Solr Document
 */
public class NavSolrDocument implements SolrDoc {
  private SolrDocument document;

  public NavSolrDocument(SolrDocument document) {
    this.document = document;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getFieldValue(String fieldName) {
    // The cast is unchecked, so asking for the wrong type fails only where the caller uses the
    // value.
    return (T) document.getFieldValue(fieldName);
  }

  @Override
  public <T> Collection<T> getFieldValues(String fieldName) {
    return (Collection<T>) document.getFieldValues(fieldName);
  }

  @Override
  public <T> void setFieldValue(String fieldName, T value) {
    document.setField(fieldName, value);
  }

  @Override
  public <T> void setFieldValues(String fieldName, Collection<T> value) {
    document.setField(fieldName, value);
  }
}
