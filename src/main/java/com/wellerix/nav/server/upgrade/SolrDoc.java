/*
 * Generic get and set access to single-valued and multi-valued fields of a Solr document by field
 * name.
 */
package com.wellerix.nav.server.upgrade;

import java.util.Collection;

public interface SolrDoc {

  <T> Collection<T> getFieldValues(String fieldName);

  <T> void setFieldValues(String key, Collection<T> values);

  <T> T getFieldValue(String fieldName);

  <T> void setFieldValue(String key, T value);

}
