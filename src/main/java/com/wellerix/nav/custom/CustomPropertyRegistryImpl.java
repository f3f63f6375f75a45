package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.persist.CustomPropertyRegistry;
import com.wellerix.nav.persistence.relational.dao.MetaModelListener;
import com.wellerix.nav.server.NavOptions;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * Keeps track of the schema for all custom property key/value pairs.  Ensures
 * that a key can only be created once, but can be deleted.  When a key is
 * deleted, srcs can still have values in the property. In this case, code that
 * reads the propert must understand and ignore this situation.
 *
 */
@Component
public class CustomPropertyRegistryImpl implements MetaModelListener,
    CustomPropertyRegistry {

  private final CustomPropertyRegistryCache cache;

  private final MetaModelRegistry modelRegistry;

  @Autowired
  public CustomPropertyRegistryImpl(MetaModelRegistry modelRegistry,
      NavOptions options) {
    cache = new CustomPropertyRegistryCache(modelRegistry, options);
    this.modelRegistry = modelRegistry;
    modelRegistry.addListener(this);
  }

  public void close() {
    modelRegistry.removeListener(this);
  }

  @Override
  public void onClassPropertyMappingChanged(String packageName,
      String className) {
    cache.invalidateClass(packageName, className);
  }

  @Override
  public void onPropertyChanged(Collection<CustomProperty> customProperties) {
    cache.updateProperty(customProperties);
  }

  @Override
  public void onPropertyDeleted(Collection<Long> ids) {
    cache.removeProperty(ids);
  }

  @Override
  public Map<String, CustomProperty> getCustomProperties(String classPackage,
      String className) {
    return cache.get(classPackage, className);
  }
}
