/*
 * Stores and reads a custom metadata model of namespaces, packages, meta classes, custom
 * properties, enum values and property-to-class mappings in relational tables through Spring's
 * NamedParameterJdbcTemplate. Reads mostly map result rows onto beans by column name with
 * BeanPropertyRowMapper, and most methods hand any DataAccessException to
 * PersistUtils.handleDataAccessException and throw what it returns. Writes that touch properties,
 * enum values or class mappings then notify the registered MetaModelListener instances, after
 * their SQL has run. The database type read from NavOptions picks the Oracle insert that draws ids
 * from a sequence, and the letter case of the generated-key column. A few writers are synchronized
 * on the DAO instance.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.core.model.custom.CustomClassPropertyMapping;
import com.wellerix.nav.core.model.custom.CustomEnum;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.CustomModelDAO;
import com.wellerix.nav.persistence.relational.dao.MetaModelListener;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * Every SQL statement is a constant with named parameters, and each public method fills a
 * parameter map whose keys must match the placeholder names in its statement.
 */
public class CustomModelDAOImpl implements CustomModelDAO {
  private static final Logger LOG = LoggerFactory.getLogger(CustomModelDAOImpl.class.getName());

  private static final String FETCH_NAMESPACE_SQL =
      "SELECT * FROM NAV_CUST_NAMESPACES WHERE NAME=:name";
  private static final String FETCH_ALL_NAMESPACES_SQL = "SELECT * FROM NAV_CUST_NAMESPACES";
  /**
   * Has no column list, so the table's column order must match the VALUES order of name, display
   * name, created, creator, external flag and description; createContainer fills exactly these six
   * keys.
   */
  private static final String INSERT_NAMESPACE_SQL =
      "INSERT INTO NAV_CUST_NAMESPACES" +
          " VALUES (:name, :display_name, :created, :creator, :external, :desc)";
  private static final String DELETE_NAMESPACE_SQL =
      "DELETE FROM NAV_CUST_NAMESPACES WHERE NAME=:name";
  private static final String FETCH_PACKAGE_SQL =
      "SELECT * FROM NAV_CUST_PACKAGES WHERE NAME=:name";
  private static final String FETCH_ALL_PACKAGES_SQL = "SELECT * FROM NAV_CUST_PACKAGES";
  /**
   * Uses the same six positional values as the namespace insert, which lets createContainer serve
   * both tables with one parameter map.
   */
  private static final String INSERT_PACKAGE_SQL =
      "INSERT INTO NAV_CUST_PACKAGES" +
          " VALUES (:name, :display_name, :created, :creator, :external, :desc)";
  private static final String FETCH_CLASS_SQL =
      "SELECT * FROM NAV_CUST_CLASSES WHERE NAME=:name AND PACKAGE_NAME=:package";
  private static final String FETCH_ALL_CLASSES_FOR_PACKAGE_SQL =
      "SELECT * FROM NAV_CUST_CLASSES WHERE PACKAGE_NAME=:package";
  private static final String FETCH_ALL_CLASSES_SQL = "SELECT * FROM NAV_CUST_CLASSES";
  /**
   * Leaves out ID, so on the non-Oracle path of createProperty the database is expected to
   * generate it; no key is read back here.
   */
  private static final String INSERT_CLASS_SQL =
      "INSERT INTO NAV_CUST_CLASSES" +
          " (NAME, DISPLAY_NAME, PACKAGE_NAME, DESCRIPTION, CREATED_DATE, CREATOR)" +
          " VALUES (:name, :display_name, :package, :desc, :created_date, :creator)";
  private static final String FETCH_PROPERTY_SQL =
      "SELECT * FROM NAV_CUST_PROPERTIES WHERE NAMESPACE=:namespace AND NAME=:name";
  /**
   * NamedParameterJdbcTemplate expands the collection bound to :ids into one placeholder per
   * element, so ids {3, 7} become "ID in (?, ?)".
   */
  private static final String FETCH_PROPERTIES_BY_ID_SQL =
      "SELECT * FROM NAV_CUST_PROPERTIES WHERE ID in (:ids)";
  private static final String DELETE_PROPERTY_SQL =
      "DELETE FROM NAV_CUST_PROPERTIES WHERE ID=:id";
  private static final String DISABLED_PROPERTIES_SQL =
      "SELECT * FROM NAV_CUST_PROPERTIES WHERE DISABLED=:state";
  private static final String PURGING_PROPERTIES_SQL =
      "SELECT * FROM NAV_CUST_PROPERTIES WHERE PURGING=:state";

  private static final String TOGGLE_DISABLED_PROPERTY_SQL =
      "UPDATE NAV_CUST_PROPERTIES SET DISABLED=:state WHERE ID=:id";
  private static final String TOGGLE_PURGE_PROPERTY_SQL =
      "UPDATE NAV_CUST_PROPERTIES SET PURGING=:state WHERE ID=:id";
  
  private static final String UPDATE_PROPERTY_SQL = "UPDATE NAV_CUST_PROPERTIES" +
      " SET DISPLAY_NAME=:display_name, DESCRIPTION=:description, MAX_LENGTH=:max_length," +
      " PATTERN=:pattern, DISABLED=:disabled" +
      " WHERE ID=:id";

  /**
   * Selects only property columns, so the join to the mapping table filters properties by class
   * without adding mapping columns to the mapped bean.
   */
  private static final String FETCH_ALL_PROPERTIES_FOR_CLASS_SQL = "SELECT p.* FROM " +
      "NAV_CUST_PROPERTIES p INNER JOIN NAV_CUST_PROP_CLASS_MAP m " +
      "ON p.ID=m.PROPERTY_ID" +
      " WHERE m.CLASS_PACKAGE=:class_package AND m.CLASS_NAME=:class_name";
  private static final String FETCH_ALL_PROPERTIES_FOR_NAMESPACE_SQL =
      "SELECT * FROM NAV_CUST_PROPERTIES WHERE NAMESPACE=:namespace";
  private static final String FETCH_ALL_PROPERTIES_SQL =
      "SELECT * FROM NAV_CUST_PROPERTIES";
  /**
   * Omits ID so the database can generate it; createProperty reads that key back through a
   * KeyHolder.
   */
  private static final String INSERT_PROPERTY_SQL = "INSERT INTO NAV_CUST_PROPERTIES" +
      " (NAMESPACE, NAME, PROPERTY_TYPE, MULTI_VALUED, DESCRIPTION, MAX_LENGTH, PATTERN," +
      " CREATED_DATE, CREATOR, DISPLAY_NAME)" +
      " VALUES (:namespace, :name, :type, :multi, :desc, :max_length, :pattern," +
      " :created_date, :creator, :display_name)";
  /**
   * Oracle takes the new ID from the NAV_CUST_PROPERTIES_seq sequence inside the insert;
   * createProperty still reads it back as a generated key.
   */
  private static final String INSERT_PROPERTY_SQL_ORACLE = "INSERT INTO NAV_CUST_PROPERTIES" +
      " (ID, NAMESPACE, NAME, PROPERTY_TYPE, MULTI_VALUED, DESCRIPTION, MAX_LENGTH, PATTERN," +
      " CREATED_DATE, CREATOR, DISPLAY_NAME)" +
      " VALUES (NAV_CUST_PROPERTIES_seq.NEXTVAL, :namespace, :name, :type, :multi, :desc," +
      " :max_length, :pattern, :created_date, :creator, :display_name)";
  private static final String FETCH_ENUM_SQL =
      "SELECT VAL FROM NAV_CUST_ENUMS WHERE PROPERTY_ID=:property";
  private static final String INSERT_ENUM_SQL = "INSERT INTO NAV_CUST_ENUMS"
      + " VALUES (:property, :val)";
  private static final String DELETE_ENUM_SQL =
      "DELETE FROM NAV_CUST_ENUMS WHERE PROPERTY_ID=:id";
  private static final String FETCH_ALL_ENUMS_FOR_PROPS_SQL =
      "SELECT PROPERTY_ID, VAL FROM NAV_CUST_ENUMS WHERE PROPERTY_ID IN (:ids)";
  private static final String FETCH_ALL_ENUMS_SQL = "SELECT * FROM NAV_CUST_ENUMS";
  /**
   * Insert-select that resolves the property ID from namespace and name; if no property matches,
   * the statement inserts zero rows and raises no error.
   */
  private static final String INSERT_PROPERTY_CLASS_MAPPING_SQL = "INSERT INTO " +
      "NAV_CUST_PROP_CLASS_MAP (PROPERTY_ID, CLASS_PACKAGE, CLASS_NAME)" +
      " (SELECT ID, :class_package, :class_name FROM NAV_CUST_PROPERTIES" +
      " WHERE NAMESPACE=:property_namespace AND NAME=:property_name)";
  /**
   * The aliases packageName and className match the bean properties of
   * MetaClass.PackageAndClassName, which getClassesForProperty maps by name.
   */
  private static final String FETCH_PROPERTY_CLASS_MAPPING_SQL =
      "SELECT m.CLASS_PACKAGE AS packageName, m.CLASS_NAME AS className" +
      " FROM NAV_CUST_PROP_CLASS_MAP m INNER JOIN NAV_CUST_PROPERTIES p ON p.ID=m.PROPERTY_ID" +
      " WHERE p.NAMESPACE=:namespace AND p.NAME=:property_name";
  /**
   * MappingExtractor reads package and class by column positions 1 and 2, so these two columns
   * must stay first in the select list.
   */
  private static final String FETCH_CLASS_PROPERTY_MAP_SQL =
      "SELECT m.CLASS_PACKAGE, m.CLASS_NAME, p.* FROM NAV_CUST_PROPERTIES p" +
      " INNER JOIN NAV_CUST_PROP_CLASS_MAP m ON p.ID=m.PROPERTY_ID";
  private static final String FETCH_ALL_CLASS_PROPERTY_MAP_SQL =
      "SELECT * FROM NAV_CUST_PROP_CLASS_MAP";

  /**
   * All SQL in this DAO runs through this one template, whether built here from a DataSource or
   * passed in.
   */
  private final NamedParameterJdbcTemplate namedParamJdbcTemplate;
  /**
   * Chooses the insert statement and generated-key column name used by createProperty; no other
   * method reads it.
   */
  private final DbType dbType;
  /**
   * Listeners are notified in the order they were added; the list is created empty by both
   * constructors.
   */
  private Collection<MetaModelListener> listeners;

  /**
   * Create the DAO with underlying datasource.
   */
  public CustomModelDAOImpl(DataSource dataSource, NavOptions options) {
    // Builds its own template over the DataSource, while the second constructor takes a template
    // the caller has already configured.
    this.namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    // Both constructors derive the database type the same way, from the database type string in
    // NavOptions.
    this.dbType = DbType.getDbTypeFromPropertyValue(options.getDatabaseType());
    this.listeners = Lists.newLinkedList();
  }

  public CustomModelDAOImpl(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
                            NavOptions options) {
    this.namedParamJdbcTemplate = namedParameterJdbcTemplate;
    this.dbType = DbType.getDbTypeFromPropertyValue(options.getDatabaseType());
    this.listeners = Lists.newLinkedList();
  }

  @Override
  public Namespace getNamespace(String namespace) {
    Map<String, Object> params = ImmutableMap.<String, Object>of("name", namespace);
    return safeQueryForObject(FETCH_NAMESPACE_SQL, params,
        new BeanPropertyRowMapper<Namespace>(Namespace.class));
  }

  /**
   * Returns the first row of the query result, or null if there is none.
   */
  private <T> T safeQueryForObject(String sql, Map<String, Object> params, RowMapper<T> mapper) {
    try {
      // Iterables.getFirst returns null for an empty result and ignores any rows after the first,
      // so lookups by name give null when nothing matches.
      return Iterables.getFirst(namedParamJdbcTemplate.query(sql, params, mapper), null);
    } catch (DataAccessException de) {
      String msg = "Error encountered while executing the query. ";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public MetaClassPackage getPackage(String packageName) {
    Map<String, Object> params = ImmutableMap.<String, Object>of("name", packageName);
    return safeQueryForObject(FETCH_PACKAGE_SQL, params,
        new BeanPropertyRowMapper<MetaClassPackage>(MetaClassPackage.class));
  }

  @Override
  public Collection<Namespace> getAllNamespaces() {
    try {
      return namedParamJdbcTemplate.query(FETCH_ALL_NAMESPACES_SQL,
          new BeanPropertyRowMapper<Namespace>(Namespace.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching namespaces from the database. ";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Collection<MetaClassPackage> getAllPackages() {
    try {
      return namedParamJdbcTemplate.query(FETCH_ALL_PACKAGES_SQL,
          new BeanPropertyRowMapper<MetaClassPackage>(MetaClassPackage.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching packages from the database. ";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void createNamespace(String name, String displayName, long created,
                              String creator, boolean external, String description) {
    // Namespaces and packages share one insert path, differing only in the SQL passed in.
    createContainer(name, displayName, created, creator, external, description, INSERT_NAMESPACE_SQL);
  }

  /**
   * Checks run before any SQL, so an empty name or creator, or a negative creation time, fails
   * with IllegalArgumentException and nothing is written.
   */
  private void createContainer(String name, String displayName, long created, String creator, boolean external, String description, String sql) {
    Preconditions.checkArgument(!StringUtils.isEmpty(name));
    Preconditions.checkArgument(!StringUtils.isEmpty(creator));
    Preconditions.checkArgument(created >= 0);

    try {
      Map<String, Object> params = Maps.newHashMap();
      params.put("name", name);
      params.put("display_name", displayName);
      params.put("created", created);
      params.put("creator", creator);
      params.put("external", external);
      params.put("desc", description);

      // Display name and description are not checked, so they may be null and are bound as SQL
      // NULL.
      namedParamJdbcTemplate.update(sql, params);
    } catch (DataAccessException de) {
      String msg = "Error encountered while creating the container with name:" + name;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

    /**
     * Synchronized, so the emptiness check and the delete cannot interleave with the synchronized
     * createProperty on this instance.
     */
    @Override
  public synchronized Namespace deleteNamespace(String namespace) {
    Preconditions.checkArgument(!StringUtils.isEmpty(namespace));
    // Counts the namespace's properties with a full query; a namespace holding even one property
    // is refused before any row is read or deleted.
    Preconditions.checkArgument(getAllProperties(namespace).size() == 0,
        "Only empty namespaces can be deleted");

    try {
      // Reads the row before deleting it so it can be returned; if no such namespace exists this
      // is null and the delete removes nothing.
      Namespace ns = getNamespace(namespace);
      Map<String, Object> params = Maps.newHashMap();
      params.put("name", namespace);
      namedParamJdbcTemplate.update(DELETE_NAMESPACE_SQL, params);
      return ns;
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting the namespace:" + namespace;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void createNamespace(Namespace namespace) {
    Preconditions.checkNotNull(namespace);
    // Unpacks the bean into the argument form, so the same checks in createContainer apply to both
    // overloads.
    createNamespace(namespace.getName(), namespace.getDisplayName(), namespace.getCreatedDate(),
        namespace.getCreator(), namespace.isExternal(), namespace.getDescription());
  }

  @Override
  public void createPackage(String name, String displayName, long created, String creator,
      boolean external, String desc) {
    createContainer(name, displayName, created, creator, external, desc, INSERT_PACKAGE_SQL);
  }

  @Override
  public void createPackage(MetaClassPackage metaClassPackage) {
    Preconditions.checkNotNull(metaClassPackage);
    // A null package fails fast here; the field checks happen later inside createContainer.
    createPackage(metaClassPackage.getName(), metaClassPackage.getDisplayName(),
        metaClassPackage.getCreatedDate(), metaClassPackage.getCreator(),
        metaClassPackage.isExternal(), metaClassPackage.getDescription());
  }

  @Override
  public MetaClass getMetaClass(String packageName, String modelName) {
    Preconditions.checkArgument(!StringUtils.isEmpty(packageName));
    Preconditions.checkArgument(!StringUtils.isEmpty(modelName));

    // Both key parts are needed, since class names are unique only within a package in this
    // lookup.
    Map<String, Object> params = ImmutableMap.<String, Object>of(
        "name", modelName, "package", packageName);
    return safeQueryForObject(FETCH_CLASS_SQL, params,
        new BeanPropertyRowMapper<MetaClass>(MetaClass.class));
  }

  @Override
  public Collection<MetaClass> getMetaClassesForPackage(String packageName) {
    Preconditions.checkArgument(!StringUtils.isEmpty(packageName));

    try {
      Map<String, Object> params = ImmutableMap.<String, Object>of(
          "package", packageName);
      return namedParamJdbcTemplate.query(FETCH_ALL_CLASSES_FOR_PACKAGE_SQL, params,
          new BeanPropertyRowMapper<MetaClass>(MetaClass.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while getting the meta classes for package:" + packageName;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Collection<MetaClass> getAllMetaClasses() {
    try {
      // The query takes no parameters, so an empty map is passed.
      return namedParamJdbcTemplate.query(FETCH_ALL_CLASSES_SQL, Maps.<String, Object>newHashMap(),
          new BeanPropertyRowMapper<MetaClass>(MetaClass.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the metaclasses.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void createMetaClass(String packageName, String className, String displayName,
      String description, long createdDate, String creator) {
    Preconditions.checkArgument(!StringUtils.isEmpty(packageName));
    Preconditions.checkArgument(!StringUtils.isEmpty(className));
    Preconditions.checkArgument(!StringUtils.isEmpty(creator));
    // Creation time 0 is accepted; only negative values are rejected.
    Preconditions.checkArgument(createdDate >= 0);

    try {
      Map<String, Object> params = Maps.newHashMap();
      params.put("name", className);
      params.put("package", packageName);
      params.put("display_name", displayName);
      params.put("desc", description);
      params.put("created_date", createdDate);
      params.put("creator", creator);

      namedParamJdbcTemplate.update(INSERT_CLASS_SQL, params);
    } catch (DataAccessException de) {
      String msg = "Error encountered while creating the metaclass:" + className;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void createMetaClass(MetaClass metaClass) {
    Preconditions.checkNotNull(metaClass);
    // Delegates so that the bean and argument forms share the same checks and insert.
    createMetaClass(metaClass.getPackageName(), metaClass.getName(), metaClass.getDisplayName(),
        metaClass.getDescription(), metaClass.getCreatedDate(), metaClass.getCreator());
  }

  @Override
  public CustomProperty getCustomProperty(String namespace,  String propertyName) {
    Preconditions.checkArgument(!StringUtils.isEmpty(propertyName));
    Preconditions.checkArgument(!StringUtils.isEmpty(namespace));

    Map<String, Object> params = ImmutableMap.<String, Object>of(
        "namespace", namespace,
        "name", propertyName);

    // Returns null when the namespace has no property by this name.
    return safeQueryForObject(FETCH_PROPERTY_SQL, params,
        new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
  }

  @Override
  public CustomProperty getPropertyById(long id) {
    // getOnlyElement with a default gives null for no row and throws IllegalArgumentException if
    // more than one row comes back for the id.
    return Iterables.getOnlyElement(getPropertiesById(Collections.singleton(id)), null);
  }
  
  private Collection<CustomProperty> getPropertiesById(Collection<Long> ids) {
    Preconditions.checkNotNull(ids);
    // An empty id list is refused before querying, since it would expand to an empty IN list.
    Preconditions.checkArgument(ids.size() > 0);

    try {
      // The cast to Object keeps the whole collection as a single parameter value, which the
      // template then expands for the IN clause.
      Map<String, Object> params = ImmutableMap.of("ids", (Object) ids);
      return namedParamJdbcTemplate.query(FETCH_PROPERTIES_BY_ID_SQL, params,
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the properties using ids.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }
  
  @Override
  public Collection<CustomProperty> getAllProperties(String classPackage, String className) {
    Preconditions.checkArgument(!StringUtils.isEmpty(classPackage));
    Preconditions.checkArgument(!StringUtils.isEmpty(className));

    try {
      // Returns only properties that have a mapping row for this package and class pair.
      return namedParamJdbcTemplate.query(FETCH_ALL_PROPERTIES_FOR_CLASS_SQL,
          ImmutableMap.<String, Object>of(
              "class_package", classPackage,
              "class_name", className),
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching properties.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Collection<CustomProperty> getDisabledProperties() {
    Map<String, Object> params = Maps.newHashMap();
    // The same "state" key serves the DISABLED filter; true selects properties that are currently
    // disabled.
    params.put("state", true);
    try {
      return namedParamJdbcTemplate.query(DISABLED_PROPERTIES_SQL, params,
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching disabled properties.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Map<String, Multimap<String, CustomProperty>> getPropertiesByClass() {
    try {
      // MappingExtractor walks the whole join result and groups properties by package and then by
      // class name.
      return namedParamJdbcTemplate.query(FETCH_CLASS_PROPERTY_MAP_SQL, new MappingExtractor());
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching properties by class.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void addPropertyClassMapping(Collection<CustomProperty.NameAndNamespace> properties,
      String packageName, String className) {
    try {
      @SuppressWarnings("unchecked")
      Map<String, Object>[] allParams = new Map[properties.size()];
      int i = 0;
      for (CustomProperty.NameAndNamespace p : properties) {
        allParams[i++] = ImmutableMap.<String, Object>of("property_name", p.getName(),
            "property_namespace", p.getNamespace(), "class_package", packageName,
            "class_name", className);
      }
      // Each batch entry is an insert-select, so pairs whose property does not exist add nothing.
      namedParamJdbcTemplate.batchUpdate(INSERT_PROPERTY_CLASS_MAPPING_SQL, allParams);
      // Listeners hear once per call, for the class as a whole, and only after the batch
      // succeeded.
      onClassChange(packageName, className);
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving properties for class." + className;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Collection<CustomClassPropertyMapping> getAllClassPropertiesMapping() {
    // No parameters are bound; every mapping row is returned and mapped by column name onto
    // CustomClassPropertyMapping.
    return namedParamJdbcTemplate.query(FETCH_ALL_CLASS_PROPERTY_MAP_SQL,
        Maps.<String,Object>newHashMap(), new BeanPropertyRowMapper<CustomClassPropertyMapping>(
        CustomClassPropertyMapping.class));
  }

  @Override
  public Collection<CustomProperty> getAllProperties(String namespace) {
    Preconditions.checkArgument(!StringUtils.isEmpty(namespace));

    try {
      Map<String, Object> params = ImmutableMap.<String, Object>of("namespace", namespace);
      // Also used by deleteNamespace to decide whether a namespace is empty.
      return namedParamJdbcTemplate.query(FETCH_ALL_PROPERTIES_FOR_NAMESPACE_SQL, params,
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching properties for namespace." + namespace;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Collection<CustomProperty> getAllProperties() {
    try {
      return namedParamJdbcTemplate.query(FETCH_ALL_PROPERTIES_SQL, Maps.<String, Object>newHashMap(),
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching properties.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Multimap<Long, String> getEnumValues(Collection<Long> propertyIds) {
    try {
      // The ids collection is expanded into the IN clause by the template.
      Map<String, Object> params = ImmutableMap.<String, Object>of("ids", propertyIds);
      Collection<PropertyEnum> pairs = namedParamJdbcTemplate.query(FETCH_ALL_ENUMS_FOR_PROPS_SQL,
          params, new BeanPropertyRowMapper<PropertyEnum>(PropertyEnum.class));

      // A LinkedListMultimap keeps rows in the order returned and allows repeated keys, so each
      // property id collects all of its values; ids with no enum rows are absent from the result.
      LinkedListMultimap multimap = LinkedListMultimap.create();
      for (PropertyEnum pe : pairs) {
        // BeanPropertyRowMapper filled PropertyEnum by turning PROPERTY_ID into propertyId and VAL
        // into val.
        multimap.put(pe.getPropertyId(), pe.getVal());
      }

      return multimap;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching enum value for properties using ids";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public Collection<CustomEnum> getAllEnums() {
    try {
      // Maps every enum row by column name onto CustomEnum without grouping.
      return namedParamJdbcTemplate.query(FETCH_ALL_ENUMS_SQL, Maps.<String, Object>newHashMap(),
          new BeanPropertyRowMapper<CustomEnum>(CustomEnum.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching enum value for properties";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void deletePropertyById(long id) {
    // Id 0 and negative ids are refused before any SQL runs.
    Preconditions.checkArgument(id > 0);

    try {
      namedParamJdbcTemplate.update(DELETE_PROPERTY_SQL, ImmutableMap.<String, Object>of("id", id));
      // Listeners are told about the deletion even if no row matched the id.
      onPropertyDeleted(id);
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting the property with id:" + id;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public synchronized void deleteProperties(Collection<CustomProperty> properties) {
    // An empty base map means each batch entry holds only the id, which is all the delete
    // statement binds; this runs through updateProperties, so listeners first get
    // onPropertyChanged and the re-read finds no rows.
    batchUpdate(DELETE_PROPERTY_SQL, Maps.<String, Object>newHashMap(), properties);

    // Ids are gathered after the delete so listeners can then get one onPropertyDeleted call with
    // the set.
    Collection<Long> ids = Sets.newHashSet();
    for (CustomProperty p : properties) {
      ids.add(p.getId());
    }

    onPropertyDeleted(ids);
  }

  @Override
  public synchronized Collection<CustomProperty> disableProperties(Collection<CustomProperty> properties) {
    // An empty collection is refused here; updateProperties also needs at least one id for its
    // re-read.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(properties));

    Map<String, Object> params = Maps.newHashMap();
    params.put("state", true);

    // Returns the rows as re-read after the update, so callers see the DISABLED value now stored.
    return batchUpdate(TOGGLE_DISABLED_PROPERTY_SQL, params, properties);
  }

  @Override
  public Collection<CustomProperty> enableProperties(Collection<CustomProperty> properties) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(properties));

    Map<String, Object> params = Maps.newHashMap();
    params.put("state", false);

    // Same statement as disableProperties with state false, which clears the DISABLED flag.
    return batchUpdate(TOGGLE_DISABLED_PROPERTY_SQL, params, properties);
  }
  
  @Override
  public Collection<CustomProperty> updateProperties(Collection<CustomProperty> properties) {
    @SuppressWarnings("unchecked")
    Map<String, ?>[] allParams = new Map[properties.size()];
    int i = 0;
    for (CustomProperty p : properties) {
      Map<String, Object> params = Maps.newHashMap();
      params.put("max_length", p.getMaxLength());
      params.put("pattern", p.getPattern());
      params.put("description", p.getDescription());
      params.put("display_name", p.getDisplayName());
      params.put("id", p.getId());
      // DISABLED is also written, so this update can enable or disable a property as well as edit
      // its text fields.
      params.put("disabled", p.isDisabled());
      allParams[i++] = params;
    }    
    // The collection must hold at least one property, since the re-read after the batch goes
    // through getPropertiesById, which rejects an empty id list.
    return updateProperties(UPDATE_PROPERTY_SQL, properties, allParams);
  }


  @Override
  public Collection<CustomProperty> startPurging(Collection<CustomProperty> properties) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(properties));

    Map<String, Object> params = Maps.newHashMap();
    params.put("state", true);

    // Sets PURGING to true for each property; getPurgingProperties then returns them.
    return batchUpdate(TOGGLE_PURGE_PROPERTY_SQL, params, properties);
  }

  @Override
  public Collection<CustomProperty> stopPurging(Collection<CustomProperty> properties) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(properties));

    Map<String, Object> params = Maps.newHashMap();
    params.put("state", false);

    // Clears PURGING with the same statement as startPurging.
    return batchUpdate(TOGGLE_PURGE_PROPERTY_SQL, params, properties);

  }

  @Override
  public Collection<CustomProperty> getPurgingProperties() {
    try {
      Map<String, Object> params = Maps.newHashMap();
      params.put("state", true);
      // Selects rows whose PURGING flag is true.
      return namedParamJdbcTemplate.query(PURGING_PROPERTIES_SQL, params,
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while purging properties.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  /**
   * Spreads one set of shared values over many properties, adding each property's own id.
   */
  private Collection<CustomProperty> batchUpdate(final String updateSql,
      Map<String, Object> params, Collection<CustomProperty> properties) {
    @SuppressWarnings("unchecked")
    Map<String, ?>[] allParams = new Map[properties.size()];
    int i = 0;

    for (CustomProperty p : properties) {
      // Copies the shared map for each entry so the ids do not overwrite each other; with {state:
      // true} and ids 4 and 9 the batch gets {state: true, id: 4} and {state: true, id: 9}.
      Map<String, Object> paramCopy = Maps.newHashMap(params);
      paramCopy.put("id", p.getId());
      allParams[i++] = paramCopy;
    }

    return updateProperties(updateSql, properties, allParams);
  }

  /**
   * Common end step for every property batch: run the batch, notify listeners, then re-read the
   * rows.
   */
  private Collection<CustomProperty> updateProperties(final String updateSql,
      Collection<CustomProperty> properties, Map<String, ?>[] allParams) {
    try {
      // Ids go into a set, so a property listed twice is re-read once.
      Set<Long> ids = Sets.newHashSet();
      for (CustomProperty p : properties) {
        ids.add(p.getId());
      }
      
      // allParams must be in the same order and of the same size as the properties it was built
      // from.
      namedParamJdbcTemplate.batchUpdate(updateSql, allParams);
      // Listeners receive the objects that were passed in, not the re-read rows, and only after
      // the batch succeeded.
      onPropertyChange(properties);
      // The re-read returns what the table now holds; rows that no longer exist, such as after a
      // delete, are simply missing.
      return getPropertiesById(ids);
    } catch (DataAccessException de) {
      String msg = "Error encountered while updating properties.";
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);  
    }    
  }

  @Override
  public Collection<MetaClass.PackageAndClassName> getClassesForProperty(String namespace,
      String propertyName) {
    try {
      // Returns one entry per class the property is mapped to; an unknown property gives an empty
      // collection.
      return namedParamJdbcTemplate.query(FETCH_PROPERTY_CLASS_MAPPING_SQL,
          ImmutableMap.<String, Object>of("namespace", namespace, "property_name", propertyName),
          new BeanPropertyRowMapper<MetaClass.PackageAndClassName>(
              MetaClass.PackageAndClassName.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while getting classes for property:" + propertyName;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void addListener(MetaModelListener metaModelListener) {
    // The same listener may be added twice, and then is notified twice.
    this.listeners.add(metaModelListener);
  }

  @Override
  public void removeListener(MetaModelListener metaModelListener) {
    // Removes one occurrence of the listener if present.
    this.listeners.remove(metaModelListener);
  }

  /**
   * Runs the listeners in the caller's thread after the SQL has completed.
   */
  private void onClassChange(String packageName, String className) {
    for (MetaModelListener listener: listeners) {
      listener.onClassPropertyMappingChanged(packageName, className);
    }
  }

  /**
   * Wraps a single property so listeners always get the collection form.
   */
  private void onPropertyChange(CustomProperty newProp) {
    onPropertyChange(Collections.singleton(newProp));
  }

  private void onPropertyChange(Collection<CustomProperty> props) {
    for (MetaModelListener listener: listeners) {
      listener.onPropertyChanged(props);
    }
  }

  /**
   * Wraps a single id so listeners always get the collection form.
   */
  private void onPropertyDeleted(long id) {
    onPropertyDeleted(Collections.singleton(id));
  }

  /**
   * Iterates listeners in the order they were added.
   */
  private void onPropertyDeleted(Collection<Long> ids) {
    for (MetaModelListener listener: listeners) {
      listener.onPropertyDeleted(ids);
    }
  }

  @Override
  public synchronized long createProperty(String namespace, String name, CustomPropertyType type,
                                          boolean multiValued,
                                          String description, Integer maxLength, String regex,
                                          long createdDate, String creator, String displayName) {
    Preconditions.checkArgument(!StringUtils.isEmpty(namespace));
    Preconditions.checkArgument(!StringUtils.isEmpty(name));
    Preconditions.checkArgument(!StringUtils.isEmpty(creator));
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(createdDate >= 0);

    // Maximum length and pattern are only allowed for TEXT properties; giving either with any
    // other type fails before the insert.
    if (maxLength != null || !StringUtils.isEmpty(regex)) {
      Preconditions.checkArgument(type == CustomPropertyType.TEXT);
    }

    try {
      Map<String, Object> params = Maps.newHashMap();
      params.put("namespace", namespace);
      params.put("name", name);
      // The type is stored by its enum constant name.
      params.put("type", type.name());
      params.put("multi", multiValued);
      params.put("max_length", maxLength);
      params.put("pattern", regex);
      params.put("desc", description);
      params.put("created_date", createdDate);
      params.put("creator", creator);
      params.put("display_name", displayName);

      // Receives the key the database generated for the new row.
      KeyHolder holder = new GeneratedKeyHolder();
      // Naming the key column makes the driver return only that column as the generated key.
      String[] generatedKeys = getGeneratedKeys();
      // On Oracle the insert supplies ID from the sequence; elsewhere ID is left to the database.
      namedParamJdbcTemplate.update(dbType == DbType.ORACLE ?
              INSERT_PROPERTY_SQL_ORACLE : INSERT_PROPERTY_SQL,
              new MapSqlParameterSource(params), holder, generatedKeys);
      // getKey expects exactly one generated key and returns it as the new property's id.
      return holder.getKey().longValue();
    } catch (DataAccessException de) {
      String msg = "Error encountered while creating the property:" + namespace + "." +  name;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  /**
   * Names the generated-key column to request from the driver for the current database type.
   */
  private String[] getGeneratedKeys () {
    if (dbType == DbType.POSTGRESQL) {
      // PostgreSQL needs lowercase
      return new String[]{"id"};
    }
    // defaults to ID
    return new String[]{"ID"};
  }

  @Override
  public Set<String> getEnumValues(long propertyId) {
    try {
      Map<String, Object> params = ImmutableMap.<String, Object>of("property", propertyId);
      // Copying into a HashSet drops duplicate values and any row order.
      return Sets.newHashSet(namedParamJdbcTemplate.queryForList(
          FETCH_ENUM_SQL, params, String.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while getting enum values for property with id:" +
          propertyId;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void addEnumValues(long propertyId, Set<String> values) {
    // Id 0 passes this check, unlike deletePropertyById, and an empty value set is refused.
    Preconditions.checkArgument(propertyId >= 0);
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(values));

    try {
      // One parameter map per value, all bound to the same property id, sent as a single batch.
      Collection<Map<String, Object>> batchParams = Lists.newLinkedList();
      for (String val : values) {
        Map<String, Object> params = ImmutableMap.<String, Object>of("property", propertyId,
            "val", val);
        batchParams.add(params);
      }

      // The array is sized from the set, which matches the number of maps built above.
      namedParamJdbcTemplate.batchUpdate(INSERT_ENUM_SQL,
          batchParams.toArray(new Map[values.size()]));
      // Re-reads the property so listeners get its stored row after the new values exist.
      onPropertyChange(getPropertyById(propertyId));
    } catch (DataAccessException de) {
      String msg = "Error encountered while adding enum values for property with id:" + propertyId;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  @Override
  public void setEnumValues(long propertyId, Set<String> values) {
    // An empty set is refused, as in addEnumValues, before the old values are deleted.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(values));
    try {
      // DELETE_ENUM_SQL binds the property id under the key "id", not "property" as the insert
      // does.
      Map<String, Object> params = Maps.newHashMap();
      params.put("id", propertyId);
      // Removes every existing value for the property before the new set is inserted, so the
      // result replaces rather than merges.
      namedParamJdbcTemplate.update(DELETE_ENUM_SQL, params);

      // Listeners are notified inside addEnumValues, after the new values are inserted.
      addEnumValues(propertyId, values);
    } catch (DataAccessException de) {
      String msg = "Error encountered while setting enum values for property with id:" + propertyId;
      throw PersistUtils.handleDataAccessException(msg, StringUtils.EMPTY, de, LOG);
    }
  }

  /**
   * Bean filled by BeanPropertyRowMapper from the PROPERTY_ID and VAL columns in getEnumValues;
   * its setters must stay public and match those column names.
   */
  public static class PropertyEnum {
    private Long propertyId;
    private String val;

    public Long getPropertyId() {
      return propertyId;
    }

    public void setPropertyId(Long propertyId) {
      this.propertyId = propertyId;
    }

    public String getVal() {
      return val;
    }

    public void setVal(String val) {
      this.val = val;
    }
  }

  /**
   * Builds a two-level index from the class and property join: package name to a multimap of class
   * name to the properties mapped there.
   */
  private static class MappingExtractor implements
      ResultSetExtractor<Map<String, Multimap<String, CustomProperty>>> {
    @Override
    public Map<String, Multimap<String, CustomProperty>> extractData(ResultSet resultSet)
        throws SQLException, DataAccessException {
      // One mapper is reused for all rows; it fills CustomProperty from the p.* columns by name.
      RowMapper<CustomProperty> propMapper =
          new BeanPropertyRowMapper<CustomProperty>(CustomProperty.class);
      // A package appears here only if at least one mapping row refers to it.
      Map<String, Multimap<String, CustomProperty>> results = Maps.newHashMap();

      while (resultSet.next()) {
        // Positions 1 and 2 are the class package and class name, set by the select order in
        // FETCH_CLASS_PROPERTY_MAP_SQL.
        String packageName = resultSet.getString(1);
        String className = resultSet.getString(2);

        // The first row for a package creates its multimap; later rows for that package reuse it.
        Multimap<String, CustomProperty> classProperties = results.get(packageName);
        if (classProperties == null) {
          classProperties = ArrayListMultimap.create();
          results.put(packageName, classProperties);
        }

        // Rows ("a", "X", p1), ("a", "X", p2), ("a", "Y", p3) give {"a": {X: [p1, p2], Y: [p3]}};
        // the row number passed is not used for the mapping.
        classProperties.put(className, propMapper.mapRow(resultSet, 0));
      }

      // An empty join result gives an empty map.
      return results;
    }
  }
}
