/*
 * Carries a whole custom model as one request or response body: sets of packages, classes,
 * namespaces and properties, and a map from classes to their mapped properties, all set through
 * plain bean accessors. getProperties(packageName, className) reads that map to list one class's
 * properties, splitting each mapped name into its namespace and property name.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import io.swagger.annotations.ApiModel;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A whole custom model in one document: packages, classes, namespaces, properties, and the
 * mappings of properties to classes, keyed "package.class" with values "namespace.property".
 */
@ApiModel(description = "Bulk custom model: packages, classes, namespaces, properties and "
    + "mappings of properties (\"namespace.property\") to classes (\"package.class\").")
public class CustomModelWrapper {
  private Set<MetaClassPackage> packages;
  private Set<MetaClass> classes;
  private Set<Namespace> namespaces;
  private Set<CustomProperty> properties;
  private Map<String, Set<String>> mappings;

  public Set<MetaClassPackage> getPackages() {
    return packages;
  }

  public void setPackages(Set<MetaClassPackage> packages) {
    this.packages = packages;
  }

  public Set<MetaClass> getClasses() {
    return classes;
  }

  public void setClasses(Set<MetaClass> classes) {
    this.classes = classes;
  }

  public Set<Namespace> getNamespaces() {
    return namespaces;
  }

  public void setNamespaces(Set<Namespace> namespaces) {
    this.namespaces = namespaces;
  }

  public Set<CustomProperty> getProperties() {
    return properties;
  }

  public void setProperties(Set<CustomProperty> properties) {
    this.properties = properties;
  }

  public Map<String, Set<String>> getMappings() {
    return mappings;
  }

  public void setMappings(Map<String, Set<String>> mappings) {
    this.mappings = mappings;
  }

  /**
   * The properties mapped to the class packageName.className; empty when it has none. The
   * namespace is the part of "namespace.property" before the first dot.
   */
  public Collection<CustomProperty.NameAndNamespace> getProperties(String packageName,
      String className) {
    List<CustomProperty.NameAndNamespace> ret = Lists.newArrayList();
    // The key is built as "packageName.className"; a null mappings map and an unmapped class both
    // give the empty list.
    Set<String> mapped = mappings == null ? null : mappings.get(packageName + "." + className);
    if (mapped != null) {
      for (String property : mapped) {
        // Splits at the first dot only, so "ns.a.b" gives namespace "ns" and name "a.b".
        int dot = property.indexOf('.');
        // Requiring dot > 0 rejects a value with no dot (-1) or with a leading dot (0), and the
        // IllegalArgumentException aborts the whole call.
        Preconditions.checkArgument(dot > 0, "Mapped property must be 'namespace.name': %s",
            property);
        ret.add(CustomProperty.NameAndNamespace.newInstance(property.substring(dot + 1),
            property.substring(0, dot)));
      }
    }
    return ret;
  }
}
