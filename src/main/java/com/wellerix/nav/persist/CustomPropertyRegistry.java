package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.custom.CustomProperty;

import java.util.Map;

/**
 * The managed properties mapped to a model class, keyed by their Solr field name.
 */
public interface CustomPropertyRegistry {

  public Map<String, CustomProperty> getCustomProperties(String classPackage, String className);
}
