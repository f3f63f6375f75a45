/*
 * Registers a batch of meta classes, custom properties and class-property mappings for one
 * request, creating missing packages and namespaces along the way. It records each creation so
 * getResponse can report it. Each item is looked up first in this request's own maps and then in
 * the registry, and items found are skipped. Writes go through ModelResourceV9Impl so creator and
 * timestamp are stamped, while lookups use the registry directly. The caller runs
 * createMetaClasses, createCustomProperties and createMappings in that order, then getResponse.
 */
package com.wellerix.nav.api.v9.impl;

import com.wellerix.nav.api.model.CustomModelWrapper;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;

class SDKModelRegistrationManager {

  private static final Logger LOG = LoggerFactory.getLogger(SDKModelRegistrationManager.class);

  /**
   * Packages created implicitly by this request, keyed by name. They serve the existence check and
   * the response.
   */
  private final Map<String, MetaClassPackage> newPackages;
  private final Map<String[], MetaClass> newClasses;
  private final Map<String, Namespace> newNamespaces;
  private final Map<String[], CustomProperty> newProperties;
  /**
   * Maps "package.class" to the "namespace.name" keys newly mapped to that class in this request.
   */
  private final Map<String, Set<String>> newMappings;

  private final ModelResourceV9Impl modelResourceV9;
  private final MetaModelRegistry modelRegistry;

  SDKModelRegistrationManager(ModelResourceV9Impl modelResourceV9, MetaModelRegistry modelRegistry) {
    this.modelResourceV9 = modelResourceV9;
    this.modelRegistry = modelRegistry;
    this.newPackages = Maps.newHashMap();
    this.newClasses = Maps.newHashMap();
    this.newNamespaces = Maps.newHashMap();
    this.newProperties = Maps.newHashMap();
    this.newMappings = Maps.newHashMap();
  }

  /**
   * Package, class, namespace and property values are copied into new HashSets, while the mappings
   * map is handed over as is.
   */
  CustomModelWrapper getResponse() {
    CustomModelWrapper response = new CustomModelWrapper();
    response.setPackages(Sets.newHashSet(newPackages.values()));
    response.setClasses(Sets.newHashSet(newClasses.values()));
    response.setNamespaces(Sets.newHashSet(newNamespaces.values()));
    response.setProperties(Sets.newHashSet(newProperties.values()));
    response.setMappings(newMappings);

    return response;
  }

  void createMetaClasses(Collection<MetaClass> classes) {
    for (MetaClass metaClass : classes) {
      if (!hasMetaClass(metaClass)) {
        // The package check runs only for classes not found. A missing package is created with
        // just its name set, before the class that belongs to it.
        if (!hasPackage(metaClass.getPackageName())) {
          createPackage(metaClass.getPackageName());
        }
        createMetaClass(metaClass);
      }
    }
  }

  void createCustomProperties(Collection<CustomProperty> properties) {
    for (CustomProperty prop : properties) {
      if (!hasProperty(prop)) {
        // A missing namespace is created with just its name set, before the property that belongs
        // to it.
        if (!hasNamespace(prop.getNamespace())) {
          createNamespace(prop.getNamespace());
        }

        createProperty(prop);
      }
    }
  }

  /**
   * Every registered class, whether created by this request or already there, that has properties
   * listed in the model's mappings gets them; the others are skipped.
   */
  void createMappings(CustomModelWrapper model) {
    // The loop walks the registry's classes rather than newClasses, so it also covers classes that
    // existed before this request.
    for (MetaClass metaClass : modelRegistry.getMetaClasses()) {
      Collection<CustomProperty.NameAndNamespace> props =
          model.getProperties(metaClass.getPackageName(), metaClass.getName());

      if (CollectionUtils.isEmpty(props)) {
        continue;
      }

      addMappings(metaClass, props);
    }
  }

  private boolean hasPackage(String packageName) {
    // The local map is checked first, and a null from the registry means the package does not
    // exist.
    return newPackages.containsKey(packageName) || modelRegistry.getPackage(packageName) != null;
  }

  private boolean hasMetaClass(MetaClass metaClass) {
    return newClasses.containsKey(getClassKey(metaClass)) ||
        modelRegistry.getMetaClass(metaClass.getPackageName(), metaClass.getName()) != null;
  }

  private String[] getClassKey(MetaClass metaClass) {
    return new String[] { metaClass.getPackageName(), metaClass.getName() };
  }

  private boolean hasNamespace(String namespace) {
    return newNamespaces.containsKey(namespace) || modelRegistry.getNamespace(namespace) != null;
  }

  private boolean hasProperty(CustomProperty prop) {
    // The registry answers with an optional value, and isPresent means the property already
    // exists.
    return newProperties.containsKey(getPropKey(prop)) ||
        modelRegistry.getProperty(prop.getNamespace(), prop.getName()).isPresent();
  }

  private String[] getPropKey(CustomProperty prop) { return new String[] { prop.getNamespace(), prop.getName() }; }

  /**
   * Creation goes through the resource so the package gets creator and date, and only then is it
   * recorded as new.
   */
  private void createPackage(String packageName) {
    MetaClassPackage pkg = new MetaClassPackage();
    pkg.setName(packageName);
    modelResourceV9.createPackage(pkg);
    newPackages.put(packageName, pkg);
  }

  private void createMetaClass(MetaClass metaClass) {
    modelResourceV9.createCustomMetaClass(metaClass);
    newClasses.put(getClassKey(metaClass), metaClass);
  }

  private void createNamespace(String namespace) {
    Namespace ns = new Namespace();
    ns.setName(namespace);
    modelResourceV9.createNamespace(ns);
    newNamespaces.put(namespace, ns);
  }

  private void createProperty(CustomProperty prop) {
    // Records the object the registry returned, which is what the response reports.
    newProperties.put(getPropKey(prop), modelResourceV9.createCustomProperty(prop));
  }

  private void addMappings(MetaClass metaClass, Collection<CustomProperty.NameAndNamespace> props) {
    Set<String> existing = getExistingMappings(metaClass);
    Set<String> newProps = Sets.newHashSet();

    for (CustomProperty.NameAndNamespace p : props) {
      // The key has the form "namespace.name", so namespace "ops" and name "owner" give
      // "ops.owner". It must match the format built in getExistingMappings for the skip check to
      // work.
      String key = p.getNamespace() + "." + p.getName();
      if (existing.contains(key)) {
        continue;
      }

      newProps.add(key);
      // Adding the key to existing makes a later duplicate of the same pair in props hit the
      // continue above.
      existing.add(key);  //dont add them again

      // Mapping one property per call means a DuplicateKeyException only skips that property. It
      // is logged at debug level, and the key stays in newProps.
      try {
        modelResourceV9.addPropertiesToClass(metaClass.getPackageName(), metaClass.getName(), Collections.singleton(p));
      } catch (DuplicateKeyException ignored) {
        LOG.debug("Property {} already exists", key);
      }
    }

    // The key is "package.class", such as "sales.Order". The entry is written even when newProps
    // is empty.
    newMappings.put(metaClass.getPackageName() + "." + metaClass.getName(), newProps);
  }

  /**
   * Fetches the whole package-to-class-to-properties map on every call. Returns an empty set when
   * either the package or the class has no entry.
   */
  private Set<String> getExistingMappings(MetaClass metaClass) {
    Set<String> existing = Sets.newHashSet();
    Map<String, Map<String, Collection<CustomProperty>>> mappings =
        modelResourceV9.getCustomPropertiesByClass();

    if (mappings.containsKey(metaClass.getPackageName())) {
      if (mappings.get(metaClass.getPackageName()).containsKey(metaClass.getName())) {
        for (CustomProperty p : mappings.get(metaClass.getPackageName()).get(metaClass.getName())) {
          existing.add(p.getNamespace() + "." + p.getName());
        }
      }
    }

    return existing;
  }
}
