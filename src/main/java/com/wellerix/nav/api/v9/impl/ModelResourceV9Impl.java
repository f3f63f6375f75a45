/*
 * Serves the v9 model endpoints by passing reads of namespaces, packages, meta classes and custom
 * properties straight to the injected MetaModelRegistry. Each create call first stamps the object
 * with the current user's username and a creation time in epoch milliseconds, then hands it to the
 * registry. Both values come from two package-private hooks, so tests can replace them. Create
 * calls that take a package or namespace argument first reconcile it with the object's own field.
 * createCustomModel builds a new SDKModelRegistrationManager for each request and drives it
 * through classes, then properties, then mappings, and returns what the manager recorded.
 */
package com.wellerix.nav.api.v9.impl;

import com.wellerix.nav.api.model.CustomModelWrapper;
import com.wellerix.nav.api.v5.impl.ModelResourceV5Impl;
import com.wellerix.nav.api.v9.ModelResourceV9;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.custom.MetaModelRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Implementation of Model REST resource.
 */
@Component("modelResourceV9")
public class ModelResourceV9Impl extends ModelResourceV5Impl
    implements ModelResourceV9 {

  /**
   * Every read and write below goes to this registry; it is set once, by constructor injection.
   */
  protected final MetaModelRegistry modelRegistry;

  @Autowired
  public ModelResourceV9Impl(final MetaModelRegistry modelRegistry) {
    this.modelRegistry = modelRegistry;
  }

  @Override
  public Collection<Namespace> getAllNamespaces() {
    return modelRegistry.getAllNamespaces();
  }

  @Override
  public Namespace getNamespace(final String name) {
    return modelRegistry.getNamespace(name);
  }

  @Override
  public void createNamespace(final Namespace namespace) {
    // Stamping happens before the registry call, so the registry receives the namespace with
    // creator and date already filled.
    User user = getPrincipal();
    namespace.setCreator(user.getUsername());
    namespace.setCreatedDate(getCreateDate());
    modelRegistry.createNamespace(namespace);
  }

  /**
   * Returns milliseconds since the epoch from Joda's Instant; tests can override it to pin the
   * timestamp.
   */
  @VisibleForTesting
  long getCreateDate() {
    return Instant.now().getMillis();
  }

  /**
   * Needs an authenticated request whose principal is a Spring Security User: with no
   * authentication the chained call throws NullPointerException, and any other principal type
   * throws ClassCastException.
   */
  @VisibleForTesting
  User getPrincipal() {
    return (User) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
  }

  @Override
  public Collection<MetaClassPackage> getAllPackages() {
    return modelRegistry.getAllPackages();
  }

  @Override
  public MetaClassPackage getPackage(final String name) {
    return modelRegistry.getPackage(name);
  }

  @Override
  public void createPackage(final MetaClassPackage metaClassPackage) {
    User user = getPrincipal();
    metaClassPackage.setCreator(user.getUsername());
    metaClassPackage.setCreatedDate(getCreateDate());
    modelRegistry.createPackage(metaClassPackage);
  }

  @Override
  public Collection<MetaClass> getMetaClasses(final String packageName) {
    return modelRegistry.getMetaClasses(packageName);
  }

  @Override
  public Collection<MetaClass> getMetaClasses() {
    return modelRegistry.getMetaClasses();
  }

  @Override
  public MetaClass getMetaClass(final String packageName, final String className) {
    return modelRegistry.getMetaClass(packageName, className);
  }

  @Override
  public void createCustomMetaClass(String packageName, MetaClass metaClass) {
    // An empty package name on the class is filled from the path argument, and a non-empty one
    // must equal it exactly, else checkArgument throws IllegalArgumentException. For example, path
    // "sales" with package "" becomes "sales", while path "sales" with package "hr" is rejected.
    if (StringUtils.isEmpty(metaClass.getPackageName())) {
      metaClass.setPackageName(packageName);
    } else {
      Preconditions.checkArgument(StringUtils.equals(packageName, metaClass.getPackageName()));
    }

    this.createCustomMetaClass(metaClass);
  }

  /**
   * Package-private overload, also called by SDKModelRegistrationManager, which skips the package
   * reconciliation and relies on the class already carrying its package name.
   */
  void createCustomMetaClass(MetaClass metaClass) {
    User user = getPrincipal();
    metaClass.setCreator(user.getUsername());
    metaClass.setCreatedDate(getCreateDate());
    modelRegistry.createMetaClass(metaClass);
  }

  @Override
  public Collection<CustomProperty> getCustomProperties(String namespace) {
    // A null or empty namespace is rejected with IllegalArgumentException before the registry is
    // queried.
    Preconditions.checkArgument(StringUtils.isNotEmpty(namespace));
    return modelRegistry.getAllPropertiesForNamespace(namespace);
  }

  @Override
  public CustomProperty getCustomProperty(String namespace, String name) {
    // The registry returns an optional value, and orNull turns an absent property into a null
    // result instead of an exception.
    return modelRegistry.getProperty(namespace, name).orNull();
  }

  @Override
  public Collection<CustomProperty> getCustomProperties() {
    return modelRegistry.getAllProperties();
  }

  @Override
  public Map<String, Map<String, Collection<CustomProperty>>> getCustomPropertiesByClass() {
    return modelRegistry.getCustomPropertiesByClass();
  }

  @Override
  public Collection<CustomProperty> getCustomProperties(String packageName, String className) {
    // Both parts of the class name must be non-empty; either one blank throws
    // IllegalArgumentException.
    Preconditions.checkArgument(StringUtils.isNotEmpty(packageName) &&
        StringUtils.isNotEmpty(className));
    return modelRegistry.getAllPropertiesForClass(packageName, className);
  }

  @Override
  public void addPropertiesToClass(String packageName, String className, Collection<CustomProperty.NameAndNamespace> properties) {
    modelRegistry.createPropertyClassMapping(packageName, className, properties);
  }

  @Override
  public CustomProperty createCustomProperty(String namespace, CustomProperty prop) {
    // Same rule as for meta classes: an empty namespace on the property is filled from the
    // argument, and a different non-empty one is rejected.
    if (StringUtils.isEmpty(prop.getNamespace())) {
      prop.setNamespace(namespace);
    } else {
      Preconditions.checkArgument(StringUtils.equals(namespace, prop.getNamespace()));
    }

    return this.createCustomProperty(prop);
  }

  /**
   * Returns the registry's result rather than the argument; SDKModelRegistrationManager stores
   * this returned object in its response.
   */
  CustomProperty createCustomProperty(CustomProperty prop) {
    User user = getPrincipal();
    prop.setCreator(user.getUsername());
    prop.setCreatedDate(getCreateDate());
    return modelRegistry.createCustomProperty(prop);
  }

  @Override
  public void addEnumValue(String namespace, String propertyName, Collection<String> newEnumValues) {
    modelRegistry.addEnumValue(namespace, propertyName, newEnumValues);
  }

  @Override
  public Collection<MetaClass.PackageAndClassName> getClassesForProperty(String namespace, String propertyName) {
    return modelRegistry.getClassesForProperty(namespace, propertyName);
  }

  @Override
  public CustomModelWrapper createCustomModel(CustomModelWrapper wrapper) {
    // A null wrapper fails here with NullPointerException before any registration starts.
    Preconditions.checkNotNull(wrapper);

    // A fresh manager per call means its tracking maps hold only what this request creates.
    SDKModelRegistrationManager registrationManager = new SDKModelRegistrationManager(this, modelRegistry);

    // Classes go first, because createMappings walks the classes in the registry, and classes
    // added here only receive mappings if they exist by then. Empty sections are skipped.
    if (CollectionUtils.isNotEmpty(wrapper.getClasses())) {
      registrationManager.createMetaClasses(wrapper.getClasses());
    }

    if (CollectionUtils.isNotEmpty(wrapper.getProperties())) {
      registrationManager.createCustomProperties(wrapper.getProperties());
    }

    if (MapUtils.isNotEmpty(wrapper.getMappings())) {
      registrationManager.createMappings(wrapper);
    }

    return registrationManager.getResponse();
  }
}
