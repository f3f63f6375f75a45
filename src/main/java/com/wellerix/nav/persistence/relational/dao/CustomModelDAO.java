package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.core.model.custom.CustomClassPropertyMapping;
import com.wellerix.nav.core.model.custom.CustomEnum;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Persistence for the custom metadata model: namespaces, packages, meta classes, custom
 * properties, enum values and class-property mappings. Listeners are registered and removed
 * through addListener and removeListener.
 */
public interface CustomModelDAO {

  Namespace getNamespace(String name);

  MetaClassPackage getPackage(String name);

  Collection<Namespace> getAllNamespaces();

  Collection<MetaClassPackage> getAllPackages();

  /**
   * Each create method has an overload taking the built model object. The field-wise form takes
   * origin as a String and originalID as a long.
   */
  void createNamespace(String name, String origin, long originalID, String namespace, boolean create, String description);

  void createNamespace(Namespace namespace);

  void createPackage(String name, String origin, long originalId, String namespace, boolean create, String description);

  void createPackage(MetaClassPackage p);

  MetaClass getMetaClass(String packageName, String className);

  Collection<MetaClass> getMetaClassesForPackage(String packageName);

  Collection<MetaClass> getAllMetaClasses();

  void createMetaClass(String packageName, String className, String description, String origin, long originalId, String namespace);

  void createMetaClass(MetaClass mc);

  CustomProperty getCustomProperty(String namespace, String name);

  CustomProperty getPropertyById(long id);

  Collection<CustomProperty> getAllProperties(String namespace);

  Collection<CustomProperty> getAllProperties();

  Collection<CustomProperty> getAllProperties(String packageName, String className);

  Collection<CustomClassPropertyMapping> getAllClassPropertiesMapping();

  Collection<CustomEnum> getAllEnums();

  /**
   * Returns all the properties grouped by namespace and by class name.
   * @return Map[Namespace->Map[ClassName->Collection of Properties]]
   */
  Map<String, Multimap<String, CustomProperty>> getPropertiesByClass();

  /**
   * Add mappings (relationships) between the properties in the input from their respective namespaces
   * to the class.
   * @param propertiesToMap
   * @param packageName
   * @param className
   */
  void addPropertyClassMapping(Collection<CustomProperty.NameAndNamespace> propertiesToMap, String packageName, String className);

  /**
   * Here the types are the other way round from the create methods above: origin is a long and
   * originalId a String. Returns a long, the type of the ids taken by getPropertyById,
   * getEnumValues and deletePropertyById.
   */
  long createProperty(String metaClass, String name, CustomPropertyType propertyType,
                      boolean multiValued, String description, Integer maxLength,
                      String namespace, long origin, String originalId, String defaultValue);

  /**
   * Get the allowed set of string values for an {@link CustomPropertyType.ENUM} property
   * @param id id of the enum property
   */
  Set<String> getEnumValues(long id);

  /**
   * Add a set of values for an {@link com.wellerix.nav.core.model.custom.CustomPropertyType.ENUM} property
   * @param customPropertyId id of the enum property
   * @param valuesToAdd values to add
   */
  void addEnumValues(long customPropertyId, Set<String> valuesToAdd);

  /**
   * Get all of the enum values associated with all {@link com.wellerix.nav.core.model.custom.CustomPropertyType.ENUM} properties
   * @param propertyIds ids of the enum properties
   */
  Multimap<Long, String> getEnumValues(Collection<Long> propertyIds);

  void deletePropertyById(long id);

  /**
   * "Disable" a collection of properties so that all of the property values of that property will
   * be excluded from search results and extractions.  This allows the admin to prune no longer necessary
   * values from the search index immediately before actually deleting them.  Disabling is NOT deleting
   * and all property can be re-enabled with a call to enableProperties.
   * @param properties The properties to disabled.
   * @return a Collection of all properties that are currently disabled.
   */
  Collection<CustomProperty> disableProperties(Collection<CustomProperty> properties);

  /**
   * Returns a collection of all the namespaces and class names for classes mapped to the given
   * property.
   * @param namespace
   * @param propertyName
   */
  Collection<MetaClass.PackageAndClassName> getClassesForProperty(String namespace, String propertyName);

  /**
   * The listener interface offers callbacks for property changes, deletions by id, and
   * class-property mapping changes.
   */
  void addListener(MetaModelListener listener);

  void removeListener(MetaModelListener listener);

  /**
   * Returns a Namespace, unlike the create methods, which return nothing.
   */
  Namespace deleteNamespace(String namespace);

  /**
   * Return all disabled properties.
   */
  Collection<CustomProperty> getDisabledProperties();

  /**
   * Re-enable a set of disabled properties.
   * @param properties the properties to enable.
   * @return a collection of disabled properties.
   */
  Collection<CustomProperty> enableProperties(Collection<CustomProperty> properties);

  /**
   * "Enable purging" for properties so that they will be removed from the search index.
   * @param properties the properties to purge.
   * @return a Collection of properties being purged.
   */
  Collection<CustomProperty> startPurging(Collection<CustomProperty> properties);

  /**
   * "Disable purging" for properties so that they will not be removed from the search index.
   * @param properties the property to disable.
   * @return the remaining set of properties to be purged.
   */
  Collection<CustomProperty> stopPurging(Collection<CustomProperty> properties);

  /**
   * Takes no argument and returns the whole set managed through startPurging and stopPurging.
   */
  Collection<CustomProperty> getPurgingProperties();

  /**
   * Takes whole CustomProperty objects, while deletePropertyById takes a single id.
   */
  void deleteProperties(Collection<CustomProperty> properties);

  Collection<CustomProperty> updateProperties(Collection<CustomProperty> properties);

  void setEnumValues(long customPropertyId, Set<String> valuesToAdd);
}
