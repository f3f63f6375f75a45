package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.custom.CustomProperty;

import java.util.Collection;

/**
 * Adds the Solr fields of managed properties to the entity schema.
 */
public interface SchemaManager {

  public void createProperty(CustomProperty property);

  public void createProperties(Collection<CustomProperty> properties);
}
