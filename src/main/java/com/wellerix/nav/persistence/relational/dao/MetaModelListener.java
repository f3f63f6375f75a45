package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.core.model.custom.CustomProperty;

import java.util.Collection;

/**
 * Interface that can be used for asynchronous notification of
 * Custom Property creation and deletion and assignment of those
 * properties to classes.
 */
public interface MetaModelListener {

  /**
   * Called to indicate that the property has changed in some way.
   *
   * @param properties
   *     The properties that have been created or changed.
   */
  void onPropertyChanged(Collection<CustomProperty> properties);

  /**
   * Called to indicate that one or more properties have been deleted.
   *
   * @param propertyIds
   *     The entity ID's of the deleted properties.
   */
  void onPropertyDeleted(Collection<Long> propertyIds);

  /**
   * Called to indicate that the mapping between a class and some properties has changed.
   */
  void onClassPropertyMappingChanged(String namespace, String className);
}
