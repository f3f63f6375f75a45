/*
 * Serves the custom metadata model (namespaces, class packages, metaclasses and custom properties)
 * by combining a fixed built-in set held in static fields with records read and written through
 * CustomModelDAO. Lookups of the built-in package or its classes are answered from the static
 * fields without a DAO query. Other calls are delegated, and the DAO's empty-result exception
 * becomes null or an absent Optional. Creation methods first reject reserved names, then run Bean
 * Validation, then persist. Methods that hand out custom properties pass them through
 * refreshPropertyEnums so ENUM properties carry their stored allowed values, and a new property is
 * also added to the search schema through SchemaManager.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.persist.SchemaManager;
import com.wellerix.nav.persistence.relational.dao.CustomModelDAO;
import com.wellerix.nav.persistence.relational.dao.MetaModelListener;
import com.wellerix.nav.persistence.relational.dao.impl.CustomModelDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.ValidationException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MetaModelRegistry {
  /**
   * Built-in package, returned for any null, empty or matching package name; createPackage refuses
   * its name.
   */
  private static final MetaClassPackage DEFAULT_PACKAGE = MetaModelUtils.createDefaultPackage();
  /**
   * Built-in metaclasses keyed by class name, filled once in the static block below and read-only
   * afterwards; default-package lookups are answered from here.
   */
  private static final Map<String, MetaClass> DEFAULT_CLASSES;
  private static final Namespace DEFAULT_NAMESPACE = MetaModelUtils.createDefaultNamespace();

  static {
    // If two scanned classes report the same name, the later one replaces the earlier in this map.
    Map<String, MetaClass> classMap = Maps.newHashMap();
    for (MetaClass metaClass : MetaModelUtils.getDefaultClasses(DEFAULT_PACKAGE)) {
      classMap.put(metaClass.getName(), metaClass);
    }
    // Wrapped unmodifiable so callers cannot change the shared defaults through the values view
    // that getMetaClasses returns.
    DEFAULT_CLASSES = Collections.unmodifiableMap(classMap);
  }

  private final CustomModelDAO customModelDao;
  private final Validator validator;
  private final SchemaManager schemaManager;

  /**
   * Spring entry point: builds its own CustomModelDAOImpl from the data source and options, then
   * delegates to the package-private constructor, which lets tests pass a DAO directly.
   */
  @Autowired
  public MetaModelRegistry(DataSource dataSource, NavOptions options, SchemaManager schemaManager) {
    this(new CustomModelDAOImpl(dataSource, options), schemaManager);
  }

  //For tests
  MetaModelRegistry(CustomModelDAO customModelDao, SchemaManager schemaManager) {
    this.customModelDao = customModelDao;
    //TODO: spring validation?
    ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
    this.validator = factory.getValidator();
    this.schemaManager = schemaManager;
  }

  public Namespace getNamespace(String namespace) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(namespace), "Namespace name was null or empty");
    // A missing namespace comes from the DAO as EmptyResultDataAccessException and is returned as
    // null.
    try {
      return customModelDao.getNamespace(namespace);
    } catch (EmptyResultDataAccessException ignored) {
      return null; //TODO should we throw exception?
    }
  }

  public Collection<Namespace> getAllNamespaces() {
    return customModelDao.getAllNamespaces();
  }

  public void createNamespace(Namespace newNamespace) {
    // Reserved names are the default namespace's name plus two fixed literals, matched by exact,
    // case-sensitive set membership.
    Preconditions.checkArgument(!isReservedNamespace(newNamespace.getName()), "%s is a reserved namespace", newNamespace);
    validate(newNamespace);
    customModelDao.createNamespace(newNamespace);
  }

  private boolean isReservedNamespace(String namespace) {
    Set<String> reservedNamespaces = Sets.newHashSet(DEFAULT_NAMESPACE.getName(), "up", "xt");
    return reservedNamespaces.contains(namespace);
  }

  public MetaClassPackage getPackage(String packageName) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(packageName), "Package name was null or empty");

    // The built-in package is answered without a DAO query.
    if (isDefaultPackage(packageName)) {
      return DEFAULT_PACKAGE;
    }

    try {
      return customModelDao.getPackage(packageName);
    } catch (EmptyResultDataAccessException ignored) {
      return null; //TODO should we throw exception?
    }
  }

  //TODO case sensitivity for default packages?
  private boolean isDefaultPackage(String packageName) {
    // A null or empty name counts as the default package, so getMetaClass and getMetaClasses with
    // no package fall back to the built-in classes, and createMetaClass rejects a metaclass that
    // has no package.
    return StringUtils.isEmpty(packageName) ||
        StringUtils.equals(DEFAULT_PACKAGE.getName(), packageName);
  }

  public Collection<MetaClassPackage> getAllPackages() {
    Collection<MetaClassPackage> allPackages = customModelDao.getAllPackages();
    // The built-in package is appended to the collection the DAO returned, so that collection must
    // be modifiable.
    allPackages.add(DEFAULT_PACKAGE);
    return allPackages;
  }

  public void createPackage(MetaClassPackage newPackage) {
    Preconditions.checkArgument(!isReservedPackage(newPackage.getName()), "%s is a reserved package name", newPackage);
    validate(newPackage);
    customModelDao.createPackage(newPackage);
  }

  private boolean isReservedPackage(String packageName) {
    // Same reserved literals as for namespaces, combined with the default package's name instead.
    Set<String> reservedNamespaces = Sets.newHashSet(DEFAULT_PACKAGE.getName(), "up", "xt");
    return reservedNamespaces.contains(packageName);
  }

  private <T> void validate(T modelEntity) {
    // All constraint violations are gathered and thrown together as one ValidationException, so
    // nothing is persisted when any constraint fails.
    Set<ConstraintViolation<T>> violations = validator.validate(modelEntity);
    if (!violations.isEmpty()) {
      throw new ValidationException(violations);
    }
  }

  public MetaClass getMetaClass(String classPackage, String className) {
    // Returns null when the default package has no class with that name.
    if (isDefaultPackage(classPackage)) {
      return DEFAULT_CLASSES.get(className);
    }

    try {
      return customModelDao.getMetaClass(classPackage, className);
    } catch (EmptyResultDataAccessException ignored) {
      return null; //TODO should we throw exception?
    }
  }

  public Collection<MetaClass> getMetaClasses(String classPackage) {
    if (isDefaultPackage(classPackage)) {
      return DEFAULT_CLASSES.values();
    }
    return customModelDao.getMetaClassesForPackage(classPackage);
  }

  public Collection<MetaClass> getMetaClasses() {
    // Built-in classes come first, followed by every metaclass the DAO holds.
    Collection<MetaClass> allClasses = Lists.newArrayList();
    allClasses.addAll(DEFAULT_CLASSES.values());
    allClasses.addAll(customModelDao.getAllMetaClasses());
    return allClasses;
  }

  public void createMetaClass(MetaClass metaClass) {
    Preconditions.checkArgument(!isDefaultPackage(metaClass.getPackageName()),
        "Cannot create metaclass under default package %s", metaClass.getPackageName());
    validate(metaClass);
    customModelDao.createMetaClass(metaClass);
  }

  /**
   * Check getCustomProperty test for semantics
   */
  @Transactional(readOnly = true)
  public Optional<CustomProperty> getProperty(String namespace, String fieldName) {
    try {
      // Wrapped in a singleton so the shared enum refresh can run; a null from the DAO is skipped
      // there and ends up as an absent Optional.
      CustomProperty prop = customModelDao.getCustomProperty(namespace, fieldName);
      refreshPropertyEnums(Collections.singleton(prop));
      return Optional.fromNullable(prop);
    } catch (EmptyResultDataAccessException ignored) {
      return Optional.absent();
    }
  }

  /**
   * Check getCustomProperty test for semantics
   */
  @Transactional(readOnly = true)
  public Optional<CustomProperty> getProperty(long id) {
    try {
      CustomProperty prop = customModelDao.getPropertyById(id);
      refreshPropertyEnums(Collections.singleton(prop));
      return Optional.fromNullable(prop);
    } catch (EmptyResultDataAccessException ignored) {
      return Optional.absent();
    }
  }

  @Transactional(readOnly = true)
  public Collection<CustomProperty> getAllPropertiesForClass(String classPackage, String className) {
    Collection<CustomProperty> props = customModelDao.getAllProperties(classPackage, className);
    refreshPropertyEnums(props);
    return props;
  }

  @Transactional(readOnly = true)
  public Map<String, Multimap<String, CustomProperty>> getClassToPropertiesMap() {
    // All properties of every class are flattened into one list so enum values load in a single
    // refresh, which updates the same objects the returned map still holds.
    Map<String, Multimap<String, CustomProperty>> propMap = customModelDao.getPropertiesByClass();
    Collection<CustomProperty> props = Lists.newLinkedList();
    for (Multimap<String, CustomProperty> classMap : propMap.values()) {
      props.addAll(classMap.values());
    }
    refreshPropertyEnums(props);
    return propMap;
  }

  @Transactional(readOnly = true)
  public Map<String, Map<String, Collection<CustomProperty>>> getCustomPropertiesByClass() {
    Map<String, Multimap<String, CustomProperty>> mapping = getClassToPropertiesMap();
    Map<String, Map<String, Collection<CustomProperty>>> rs = Maps.newHashMap();
    for (Map.Entry<String, Multimap<String, CustomProperty>> entry : mapping.entrySet()) {
      // asMap is a view over the multimap, so the result shares the property objects from
      // getClassToPropertiesMap, including their refreshed enum values.
      rs.put(entry.getKey(), entry.getValue().asMap());
    }
    return rs;
  }

  /**
   * Check getCustomProperty tests for semantics
   */
  @Transactional(readOnly = true)
  public Collection<CustomProperty> getAllPropertiesForNamespace(String namespace) {
    Collection<CustomProperty> props = customModelDao.getAllProperties(namespace);
    refreshPropertyEnums(props);
    return props;
  }

  /**
   * Check getCustomProperty tests for semantics
   */
  @Transactional(readOnly = true)
  public Collection<CustomProperty> getAllProperties() {
    Collection<CustomProperty> props = customModelDao.getAllProperties();
    refreshPropertyEnums(props);
    return props;
  }

  /**
   * Fills in enum values for ENUM properties in place with one DAO query for all their ids.
   * Properties are grouped by id, so several objects with the same id all receive the same values;
   * null entries and non-ENUM properties are ignored. Example: ENUM props with ids 5 and 7 and a
   * STRING prop with id 9 lead to a query for ids 5 and 7 only, and each matching object gets a
   * new HashSet of the values returned for its id. An ENUM id with no rows in the result keeps the
   * values it already had.
   */
  private void refreshPropertyEnums(Collection<CustomProperty> allProps) {
    LinkedHashMultimap multimap = LinkedHashMultimap.create();
    for (CustomProperty prop : allProps) {
      if (prop != null && prop.getPropertyType() == CustomPropertyType.ENUM) {
        multimap.put(prop.getId(), prop);
      }
    }

    // With no ENUM property present, the DAO is never called with an empty id set.
    if (multimap.size() > 0) {
      Multimap<Long, String> allEnumValues = customModelDao.getEnumValues(multimap.keySet());
      for (Long propId : allEnumValues.keys()) {
        for (CustomProperty prop : (Collection<CustomProperty>) multimap.get(propId)) {
          prop.setEnumValues(Sets.newHashSet(allEnumValues.get(propId)));
        }
      }
    }
  }

  @Transactional
  public CustomProperty createCustomProperty(CustomProperty newProp) {
    // An ENUM property must arrive with at least one allowed value.
    if (newProp.getPropertyType() == CustomPropertyType.ENUM) {
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(newProp.getEnumValues()));
    }
    Preconditions.checkArgument(!isReservedNamespace(newProp.getNamespace()),
        "Cannot create property under reserved namespace %s", newProp.getNamespace());
    validate(newProp);
    // The row is created first because createSolrField needs the generated id to undo it if the
    // schema update fails.
    createProperty(newProp);
    createSolrField(newProp);
    return newProp;
  }

  /**
   * Adds the search schema field for a property already stored. On any throwable the stored row is
   * deleted, the id is reset to 0 so the caller's object no longer points at the deleted row, and
   * the throwable is rethrown unchecked.
   */
  private void createSolrField(CustomProperty newProp) {
    try {
      schemaManager.createProperty(newProp);
    } catch (Throwable e) {
      customModelDao.deletePropertyById(newProp.getId());
      newProp.setId(0L);
      throw Throwables.propagate(e);
    }
  }

  private void createProperty(CustomProperty newProp) {
    // The DAO returns the new row's id, which is written back onto the caller's object.
    newProp.setId(customModelDao.createProperty(
        newProp.getNamespace(),
        newProp.getName(),
        newProp.getPropertyType(),
        newProp.isMultiValued(),
        newProp.getDescription(),
        newProp.getMaxLength(),
        newProp.getPattern(),
        newProp.getCreatedDate(),
        newProp.getCreator(),
        newProp.getDisplayName()));
    if (newProp.getPropertyType() == CustomPropertyType.ENUM) {
      // Enum values are stored under the id assigned just above.
      customModelDao.addEnumValues(newProp.getId(), newProp.getEnumValues());
      newProp.setEnumValues(newProp.getEnumValues());
      Preconditions.checkArgument(CollectionUtils.isNotEmpty(newProp.getEnumValues()));
    }
  }

  public void addListener(MetaModelListener metaModelListener) {
    customModelDao.addListener(metaModelListener);
  }

  public void removeListener(MetaModelListener metaModelListener) {
    customModelDao.removeListener(metaModelListener);
  }

  public Collection<MetaClass.PackageAndClassName> getClassesForProperty(String namespace, String propertyName) {
    return customModelDao.getClassesForProperty(namespace, propertyName);
  }

  @Transactional
  public void createPropertyClassMapping(String packageName, String className, Collection<CustomProperty.NameAndNamespace> properties) {
    customModelDao.addPropertyClassMapping(properties, packageName, className);
  }

  public void addEnumValue(String namespace, String propertyName, Collection<String> newEnumValues) {
    Optional<CustomProperty> p = getProperty(namespace, propertyName);
    // Throws IllegalArgumentException when the property does not exist or is not an ENUM.
    Preconditions.checkArgument(p.isPresent(),
        String.format("Property %s.%s was not found", namespace, propertyName));
    CustomProperty prop = p.get();
    Preconditions.checkArgument(prop.getPropertyType() == CustomPropertyType.ENUM);
    // Only values not yet present are sent, using the enum values getProperty just loaded.
    // Example: current values {A, B} and input [B, C] leave a difference of {C}, so only C is
    // added; repeats in the input collapse in the HashSet first.
    customModelDao.addEnumValues(prop.getId(),
        Sets.difference(Sets.newHashSet(newEnumValues), prop.getEnumValues()));
  }

  public Namespace deleteNamespace(String namespace) {
    return customModelDao.deleteNamespace(namespace);
  }

  public Collection<CustomProperty> disableProperties(Collection<CustomProperty.NameAndNamespace> properties) {
    // A null or empty collection is rejected before any lookup.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(properties));
    Set<CustomProperty> toDisable = getProperties(properties);
    return disableProperties(toDisable);
  }

  /**
   * Resolves each pair through getProperty, so results already carry enum values; pairs with no
   * matching property are dropped without error, and the Set removes repeats.
   */
  private Set<CustomProperty> getProperties(Collection<CustomProperty.NameAndNamespace> properties) {
    Set<CustomProperty> result = Sets.newHashSet();
    for (CustomProperty.NameAndNamespace pair : properties) {
      Optional<CustomProperty> p = getProperty(pair.getNamespace(), pair.getName());
      if (p.isPresent()) {
        result.add(p.get());
      }
    }
    return result;
  }

  @Transactional
  public Collection<CustomProperty> disableProperties(Set<CustomProperty> toDisable) {

    Collection<CustomProperty> rs =  customModelDao.disableProperties(toDisable);
    // Properties returned by the DAO get their enum values reloaded before being handed back.
    refreshPropertyEnums(rs);
    return rs;
  }

  @Transactional
  public Collection<CustomProperty> enableProperties(Set<CustomProperty> properties) {
    Collection<CustomProperty> rs = customModelDao.enableProperties(properties);
    refreshPropertyEnums(rs);
    return rs;
  }

  @Transactional(readOnly = true)
  public Collection<CustomProperty> getDisabledProperties() {
    Collection<CustomProperty> rs = customModelDao.getDisabledProperties();
    refreshPropertyEnums(rs);
    return rs;
  }

  public void deleteProperties(Collection<CustomProperty> toRemove) {
    customModelDao.deleteProperties(toRemove);
  }

  public Collection<CustomProperty> startPurgingProperties(Set<CustomProperty> toPurge) {
    return customModelDao.startPurging(toPurge);
  }

  public Collection<CustomProperty> stopPurgingProperties(Collection<CustomProperty> properties) {
    return customModelDao.stopPurging(properties);
  }

  @Transactional
  public Collection<CustomProperty> updateProperties(Collection<CustomProperty> properties) {
    // Base fields are updated first, then each ENUM input's enum values are replaced by id, and
    // only after that are the results refreshed, so they show the new values.
    Collection<CustomProperty> results = customModelDao.updateProperties(properties);

    for (CustomProperty p : properties) {
      if (p.getPropertyType() == CustomPropertyType.ENUM) {
        customModelDao.setEnumValues(p.getId(), p.getEnumValues());
      }
    }
    refreshPropertyEnums(results);
    return results;
  }
}
