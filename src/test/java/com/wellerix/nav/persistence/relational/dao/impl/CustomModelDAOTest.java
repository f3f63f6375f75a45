/*
 * Exercises the custom-model DAO against a Spring-configured test data source, covering
 * namespaces, packages, meta classes, custom properties, property-to-class mappings, enum values,
 * and the disabled and purging flags. Each test gets a fresh DAO over the injected DataSource in
 * setUp. It creates the rows it needs through small helpers, reads them back through the DAO's
 * getters and compares them field by field, and tearDown resets the data source afterwards. Tests
 * create the namespace, package and class before the properties and mappings that refer to them.
 * Every property write goes through createProperty, which stores enum values only for ENUM types.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomProperty.NameAndNamespace;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.persistence.relational.dao.CustomModelDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * The Spring runner loads the test DAO context so that the DataSource and NavOptions fields below
 * are injected before setUp runs.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class CustomModelDAOTest {

  @Inject
  private DataSource dataSource;

  @Inject
  private NavOptions navOptions;

  /**
   * Rebuilt before every test, so no DAO-level state carries from one test to the next.
   */
  private CustomModelDAO customModelDao;

  @Before
  public void setUp() throws SQLException {
    // Wraps the injected data source and options; every DAO call in a test goes to the same data
    // source that tearDown resets.
    customModelDao = new CustomModelDAOImpl(dataSource, navOptions);
  }

  @After
  public void tearDown() {
    // Runs after each test, so the exact counts asserted later, such as two namespaces or two
    // properties, depend on each test starting from the store this reset leaves behind.
    DAOTestUtils.resetDataSource(dataSource);
  }

  @Test
  public void testCreateNamespace() {
    // The timestamp is captured once and passed through the helper, so the stored created date can
    // be compared for exact equality with the value written.
    long now = Instant.now().getMillis();
    createNamespace("test", now);
    Namespace namespace = customModelDao.getNamespace("test");
    assertEquals("test", namespace.getName());
    assertEquals("testuser", namespace.getCreator());
    assertEquals(now, namespace.getCreatedDate());
    assertEquals("Description for test namespace", namespace.getDescription());

    // The second half covers the object-based overload of createNamespace, as opposed to the
    // field-by-field overload used by the helper.
    Namespace expected = Namespace.newNamespace("test2", "testuser", Instant.now().getMillis());
    expected.setDescription("Test Namespace 2");
    customModelDao.createNamespace(expected);
    Namespace result = customModelDao.getNamespace("test2");
    assertEquals(expected.getName(), result.getName());
    assertEquals(expected.getCreator(), result.getCreator());
    assertEquals(expected.getCreatedDate(), result.getCreatedDate());
    assertEquals(expected.getDescription(), result.getDescription());
    assertEquals(expected.isExternal(), result.isExternal());
  }

  /**
   * Fixes the display name, the creator "testuser", external=false and the description, and the
   * tests assert those literal values after reading the row back.
   */
  private void createNamespace(String name, long now) {
    customModelDao.createNamespace(name, "Test Namespace", now,
        "testuser", false, "Description for test namespace");
  }

  @Test
  public void testDeleteNamespace() {
    long now = Instant.now().getMillis();
    createNamespace("test", now);
    Namespace namespace = customModelDao.getNamespace("test");
    assertNotNull(namespace);
    customModelDao.deleteNamespace(namespace.getName());
    assertNull(customModelDao.getNamespace("test"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testDeleteNonEmptyNamespace() {
    long now = Instant.now().getMillis();
    createNamespace("test", now);
    Namespace namespace = customModelDao.getNamespace("test");
    assertNotNull(namespace);

    // The last argument is the display name, left null here; the property only needs to live in
    // the namespace so that the namespace is no longer empty.
    CustomProperty prop = CustomProperty.newProperty(namespace.getName(),
        "property", "testuser", now, CustomPropertyType.TEXT, false, null);
    createProperty(prop);
    // The test passes only if deleting a namespace that still holds a property throws
    // IllegalArgumentException.
    customModelDao.deleteNamespace(namespace.getName());
  }

  @Test
  public void testGetAllNamespaces() {
    long now = Instant.now().getMillis();
    createNamespace("test", now);
    // The fifth argument marks this namespace as external, while the helper's namespace is not;
    // the loop below checks that both flags round-trip.
    customModelDao.createNamespace("dp", "Third-party Namespace", now,
        "otheruser", true, "Description for a new namespace");

    Collection<Namespace> namespaces = customModelDao.getAllNamespaces();
    assertEquals(2, namespaces.size());
    // Dispatches on the name so the check does not depend on the order returned; any name other
    // than the two created ones fails through AssertionError.
    for (Namespace ns : namespaces) {
      if (StringUtils.equals("test", ns.getName())) {
        assertEquals("testuser", ns.getCreator());
        assertEquals("Description for test namespace", ns.getDescription());
        assertFalse(ns.isExternal());
      } else if (StringUtils.equals("dp", ns.getName())) {
        assertEquals("otheruser", ns.getCreator());
        assertEquals("Description for a new namespace", ns.getDescription());
        assertTrue(ns.isExternal());
      } else {
        throw new AssertionError();
      }
      // Both rows were written with the same timestamp, so one check after the branches covers
      // both.
      assertEquals(now, ns.getCreatedDate());
    }
  }

  @Test
  public void testCreatePackage() {
    long now = Instant.now().getMillis();
    createPackage("test", now);

    MetaClassPackage pkg = customModelDao.getPackage("test");
    assertEquals("test", pkg.getName());
    assertEquals("testuser", pkg.getCreator());
    assertEquals(now, pkg.getCreatedDate());
    assertEquals("Description for test package", pkg.getDescription());

    // As with namespaces, the second half covers the object-based createPackage overload and
    // compares each field of the stored package with the object written.
    MetaClassPackage expected = MetaClassPackage.newPackage("test2", "testuser", Instant.now().getMillis());
    expected.setDescription("Test Package 2");
    customModelDao.createPackage(expected);
    MetaClassPackage result = customModelDao.getPackage("test2");
    assertEquals(expected.getName(), result.getName());
    assertEquals(expected.getCreator(), result.getCreator());
    assertEquals(expected.getCreatedDate(), result.getCreatedDate());
    assertEquals(expected.getDescription(), result.getDescription());
    assertEquals(expected.isExternal(), result.isExternal());
  }

  @Test
  public void testGetAllPackages() {
    long now = Instant.now().getMillis();
    createPackage("test", now);
    // The true argument makes this package external, so the loop below can tell the two rows apart
    // by both name and flag.
    customModelDao.createPackage("dp", "Third-party Package", now,
        "otheruser", true, "Description for a new package");

    Collection<MetaClassPackage> packages = customModelDao.getAllPackages();
    assertEquals(2, packages.size());
    for (MetaClassPackage pkg : packages) {
      if (StringUtils.equals("test", pkg.getName())) {
        assertEquals("testuser", pkg.getCreator());
        assertEquals("Description for test package", pkg.getDescription());
        assertFalse(pkg.isExternal());
      } else if (StringUtils.equals("dp", pkg.getName())) {
        assertEquals("otheruser", pkg.getCreator());
        assertEquals("Description for a new package", pkg.getDescription());
        assertTrue(pkg.isExternal());
      } else {
        throw new AssertionError();
      }
      assertEquals(now, pkg.getCreatedDate());
    }
  }

  @Test
  public void testCreateMetaClass() {
    long now = Instant.now().getMillis();

    // The class is created inside the "custom" package made just before it, and the getter looks
    // the class up by package name and class name together.
    createPackage("custom", now);
    customModelDao.createMetaClass("custom", "customClass", "Custom Class",
        "An instance of Custom Class", now, "testuser");

    MetaClass metaClass = customModelDao.getMetaClass("custom", "customClass");
    assertEquals("custom", metaClass.getPackageName());
    assertEquals("customClass", metaClass.getName());
    assertEquals("Custom Class", metaClass.getDisplayName());
    assertEquals("An instance of Custom Class", metaClass.getDescription());
    assertEquals(now, metaClass.getCreatedDate());
    assertEquals("testuser", metaClass.getCreator());

    MetaClass expected = MetaClass.newClass("test2", "testModel",
        "testuser", now);
    // The package for the second class is created with a null display name, a zero date and a null
    // description, because only its name matters to the class being stored.
    customModelDao.createPackage(
        expected.getPackageName(), null, 0, "testuser", false, null);
    expected.setDescription("Test Model");
    expected.setDisplayName("Test Model");
    customModelDao.createMetaClass(expected);
    MetaClass result = customModelDao.getMetaClass(
        expected.getPackageName(), expected.getName());
    assertEquals(expected.getPackageName(), result.getPackageName());
    assertEquals(expected.getName(), result.getName());
    assertEquals(expected.getDisplayName(), result.getDisplayName());
    assertEquals(expected.getDescription(), result.getDescription());
    assertEquals(expected.getCreatedDate(), result.getCreatedDate());
    assertEquals(expected.getCreator(), result.getCreator());
  }

  /**
   * Creates a package and then one class in it; calling this twice with the same package name
   * would try to create that package twice, so each test gives every class its own package.
   */
  private void createCustomClass(long now, String packageName, String className) {
    createPackage(packageName, now);
    customModelDao.createMetaClass(packageName, className, "Custom Class",
        "An instance of Custom Class", now, "testuser");
  }

  private void createPackage(String packageName, long now) {
    customModelDao.createPackage(packageName, "Test Package", now, "testuser",
        false, "Description for test package");
  }

  @Test
  public void testGetMetaClassesForPackage() {
    long now = Instant.now().getMillis();
    createCustomClass(now, "custom", "customClass");
    // A second class in the same package, so the package query has two rows to return.
    customModelDao.createMetaClass("custom", "customJob",
        "Custom Job Execution", "An instance of Custom Job Execution", now, "testuser");

    Collection<MetaClass> metaClasses = customModelDao.getMetaClassesForPackage("custom");
    // Checks fields by class name, and the creator and package name, which are common to both, are
    // checked for every returned class.
    for (MetaClass metaClass : metaClasses) {
      assertEquals("custom", metaClass.getPackageName());
      assertEquals("testuser", metaClass.getCreator());
      if (StringUtils.equals("customClass", metaClass.getName())) {
        assertEquals("Custom Class", metaClass.getDisplayName());
        assertEquals("An instance of Custom Class", metaClass.getDescription());
      } else if (StringUtils.equals("customJob", metaClass.getName())) {
        assertEquals("Custom Job Execution", metaClass.getDisplayName());
        assertEquals("An instance of Custom Job Execution", metaClass.getDescription());
      }
    }
  }

  @Test
  public void testGetAllMetaClasses() {
    long now = Instant.now().getMillis();
    createCustomClass(now, "custom", "customClass");
    // Each call creates its own package, so the DAO holds exactly two classes in two packages.
    createCustomClass(now, "custom2", "customJob");

    Collection<MetaClass> metaClasses = customModelDao.getAllMetaClasses();
    assertEquals(2, metaClasses.size());
    for (MetaClass metaClass : metaClasses) {
      String className = metaClass.getName();
      // Maps each package to the one class created in it; an unknown package name fails.
      switch (metaClass.getPackageName()) {
        case "custom":
          assertTrue(StringUtils.equals("customClass", className));
          break;
        case "custom2":
          assertEquals("customJob", className);
          break;
        default:
          throw new AssertionError();
      }
    }
  }

  @Test
  public void testCreateProperty() {
    long now = Instant.now().getMillis();
    // The namespace name must match the one hard-coded in makeProperty, and the class is created
    // but not mapped in this test.
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty expected = makeProperty("admin", CustomPropertyType.TEXT);
    expected.setDescription("Administrator Name");
    expected.setMaxLength(100);
    expected.setPattern(".*");
    createProperty(expected);

    CustomProperty result = customModelDao.getCustomProperty(
        expected.getNamespace(), expected.getName());
    assertTrue(propertyEquals(expected, result));
  }

  /**
   * Unpacks the property into the flat createProperty call and returns the id the DAO generates.
   * The id is not written back onto prop, so callers that need it later call setId themselves. The
   * disabled and purging flags are not passed, so a stored property's state comes only from later
   * DAO calls.
   */
  private long createProperty(CustomProperty prop) {
    Preconditions.checkNotNull(prop);
    long id = customModelDao.createProperty(prop.getNamespace(), prop.getName(),
        prop.getPropertyType(), prop.isMultiValued(), prop.getDescription(),
        prop.getMaxLength(), prop.getPattern(), prop.getCreatedDate(),
        prop.getCreator(), prop.getDisplayName());
    // Enum values are written by a separate call that needs the new id, and only for ENUM
    // properties; values set on a property of any other type are not stored here.
    if (prop.getPropertyType() == CustomPropertyType.ENUM) {
      customModelDao.addEnumValues(id, prop.getEnumValues());
    }
    return id;
  }

  @Test
  public void testGetPropertyById() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty template = makeProperty("admin", CustomPropertyType.TEXT);
    template.setDescription("Administrator Name");
    template.setMaxLength(100);
    template.setPattern(".*");
    // The generated id is stored on the template so that the lookup by id below can use it.
    template.setId(createProperty(template));

    CustomProperty result = customModelDao.getPropertyById(template.getId());
    assertTrue(propertyEquals(template, result));
  }

  /**
   * Always builds a single-valued property in the "namespace" namespace with creator "testuser"
   * and display name "displayName". It takes its own timestamp, which propertyEquals later
   * compares against the stored value.
   */
  private CustomProperty makeProperty(String name, CustomPropertyType type) {
    long now = Instant.now().getMillis();
    return CustomProperty.newProperty("namespace", name, "testuser", now,
        type, false, "displayName");
  }

  /**
   * Compares name, namespace, type, display name, description, max length, pattern, created date
   * and creator, and leaves out the id, the multi-valued flag, enum values and the disabled and
   * purging flags. Max length is compared null-safely: if both are null they match, while 100
   * against null gives false. The created date is compared with ==, as the longs returned by
   * makeProperty and read back from the store.
   */
  private boolean propertyEquals(CustomProperty expected, CustomProperty result) {
    return StringUtils.equals(expected.getName(), result.getName()) &&
      StringUtils.equals(expected.getNamespace(), result.getNamespace()) &&
        expected.getPropertyType() == result.getPropertyType() &&
        StringUtils.equals(expected.getDisplayName(), result.getDisplayName()) &&
        StringUtils.equals(expected.getDescription(), result.getDescription()) &&
        (expected.getMaxLength() != null ?
            expected.getMaxLength().equals(result.getMaxLength()) : result.getMaxLength() == null) &&
        StringUtils.equals(expected.getPattern(), result.getPattern()) &&
        (expected.getCreatedDate() == result.getCreatedDate()) &&
        StringUtils.equals(expected.getCreator(), result.getCreator());
  }

  @Test
  public void testGetAllPropertiesForClass() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty p1 = makeProperty("admin", CustomPropertyType.TEXT);
    p1.setDescription("Administrator Name");
    p1.setMaxLength(100);
    p1.setPattern(".*");

    // An INTEGER property with no display name, created but never mapped to any class, so it must
    // not appear in the class query below.
    CustomProperty p2 = CustomProperty.newProperty("namespace", "priorityLevel",
        "testuser", now, CustomPropertyType.INTEGER, false, null);
    // The second class goes into the "custom" package that createCustomClass has already made; its
    // display name and description are null.
    customModelDao.createMetaClass("custom", "customJob", null, null, now, "thirduser");
    p2.setDescription("Priority Level");
    createProperty(p1);
    createProperty(p2);

    // Only p1 is mapped to customJob, so the class query is expected to return exactly that one
    // property.
    customModelDao.addPropertyClassMapping(
        Lists.newArrayList(NameAndNamespace.newInstance(p1.getName(), p1.getNamespace())),
        "custom", "customJob");
    Collection<CustomProperty> props = customModelDao.getAllProperties(
        "custom", "customJob");
    // getOnlyElement throws if the query returns no property or more than one, so the line also
    // checks the count.
    assertTrue(propertyEquals(Iterables.getOnlyElement(props), p1));
  }

  /**
   * No package or class is created here, so the namespace query is shown to work for properties
   * that are not mapped to any class.
   */
  @Test
  public void testGetAllPropertiesForNamespace() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    CustomProperty p1 = makeProperty("admin", CustomPropertyType.TEXT);
    p1.setDescription("Administrator Name");
    p1.setMaxLength(100);
    p1.setPattern(".*");

    CustomProperty p2 = CustomProperty.newProperty("namespace", "priorityLevel",
        "testuser", now, CustomPropertyType.INTEGER, false, null);
    p2.setDescription("Priority Level");
    createProperty(p1);
    createProperty(p2);

    Collection<CustomProperty> props = customModelDao.getAllProperties("namespace");
    assertEquals(2, props.size());
    for (CustomProperty prop : props) {
      // Each returned property must match one of the two written, and the size check above rules
      // out extra rows.
      assertTrue(propertyEquals(p1, prop) || propertyEquals(p2, prop));
    }
  }

  @Test
  public void testGetAllProperties() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    // Two namespaces, so the query with no arguments has to collect properties from both.
    createNamespace("namespace2", now);

    CustomProperty p1 = makeProperty("admin", CustomPropertyType.TEXT);
    CustomProperty p2 = CustomProperty.newProperty("namespace2", "priorityLevel",
        "testuser", now, CustomPropertyType.INTEGER, false, null);
    createProperty(p1);
    createProperty(p2);

    Collection<CustomProperty> props = customModelDao.getAllProperties();
    assertEquals(2, props.size());
    for (CustomProperty prop : props) {
      assertTrue(propertyEquals(p1, prop) || propertyEquals(p2, prop));
    }
  }

  /**
   * Builds two packages, each with one class mapped to a different property, so that the grouped
   * result has one entry per package.
   */
  @Test
  public void testGetPropertiesByClass() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createNamespace("namespace2", now);
    createCustomClass(now, "custom", "customClass");
    createCustomClass(now, "custom2", "customClass2");

    CustomProperty p1 = makeProperty("admin", CustomPropertyType.TEXT);
    CustomProperty p2 = CustomProperty.newProperty("namespace2", "priorityLevel",
        "testuser", now, CustomPropertyType.INTEGER, false, null);
    createProperty(p1);
    createProperty(p2);

    customModelDao.addPropertyClassMapping(
        Lists.newArrayList(NameAndNamespace.newInstance(p1.getName(), p1.getNamespace())),
        "custom", "customClass");
    customModelDao.addPropertyClassMapping(
        Lists.newArrayList(NameAndNamespace.newInstance(p2.getName(), p2.getNamespace())),
        "custom2", "customClass2");

    // The outer key is the package name, and the inner multimap goes from class name to the
    // properties mapped to that class; two packages give an outer size of 2.
    Map<String, Multimap<String, CustomProperty>> props = customModelDao.getPropertiesByClass();
    assertEquals(2, props.size());
    assertClassAssociation(props, p1, "custom", "customClass");
    assertClassAssociation(props, p2, "custom2", "customClass2");
  }

  /**
   * If the package is missing, props.get returns null and the next line fails with a
   * NullPointerException rather than an assertion error. The contains check uses CustomProperty's
   * own equals method, not propertyEquals.
   */
  private void assertClassAssociation(Map<String, Multimap<String, CustomProperty>> props,
                                      CustomProperty p, String pkg, String klass) {
    Multimap<String, CustomProperty> classMap = props.get(pkg);
    assertTrue(Sets.newHashSet(classMap.get(klass)).contains(p));
  }

  @Test
  public void testDeletePropertyById() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty expected = makeProperty("admin", CustomPropertyType.TEXT);
    long id = createProperty(expected);
    customModelDao.deletePropertyById(id);
    // After deletion the lookup by the same id is expected to return null rather than throw.
    assertNull(customModelDao.getPropertyById(id));
  }

  @Test
  public void testCreateEnum() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty prop = makeEnumProperty("priorityLevel");
    // The values are set before createProperty so that the helper stores them through
    // addEnumValues, since the type is ENUM.
    prop.setEnumValues(Sets.newHashSet("LOW", "MEDIUM", "HIGH"));

    CustomProperty created = customModelDao.getPropertyById(createProperty(prop));
    // The comparison is between sets, so the order in which the DAO returns the values does not
    // matter.
    assertEquals(prop.getEnumValues(), customModelDao.getEnumValues(created.getId()));
  }

  @Test
  public void testGetEnums() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty p1 = makeEnumProperty("priorityLevel");
    Set<String> p1EnumValues = Sets.newHashSet("LOW", "MEDIUM", "HIGH");
    p1.setEnumValues(p1EnumValues);
    p1.setId(createProperty(p1));

    CustomProperty p2 = makeEnumProperty("starbux");
    Set<String> p2EnumValues = Sets.newHashSet("TALL", "GRANDE", "VENTI");
    p2.setEnumValues(p2EnumValues);
    p2.setId(createProperty(p2));

    // A batch lookup taking a set of ids and returning a multimap from property id to values. With
    // three values on each property it holds 2 keys and 6 entries, which the next two checks
    // assert.
    Multimap<Long, String> enumMap = customModelDao.getEnumValues(
        Sets.newHashSet(p1.getId(), p2.getId()));
    assertEquals(2, enumMap.keySet().size());
    assertEquals(p1EnumValues.size() + p2EnumValues.size(), enumMap.size());
    assertEquals(p1EnumValues, Sets.newHashSet(enumMap.get(p1.getId())));
    assertEquals(p2EnumValues, Sets.newHashSet(enumMap.get(p2.getId())));
  }

  /**
   * Builds an ENUM property with no display name in the "namespace" namespace, whose enum values
   * the caller sets before saving.
   */
  private CustomProperty makeEnumProperty(String name) {
    long now = Instant.now().getMillis();
    CustomProperty prop = CustomProperty.newProperty("namespace", name, "testuser",
        now, CustomPropertyType.ENUM, false, null);
    prop.setDescription("Priority Level");
    return prop;
  }

  @Test
  public void testDisableProperty() {
    CustomProperty p1 = setupPropAndContainers("admin", CustomPropertyType.TEXT);
    long id = createProperty(p1);

    CustomProperty enabled = customModelDao.getPropertyById(id);
    assertFalse(enabled.isDisabled());
    // The object read back from the DAO carries the stored id, which is why it rather than p1 is
    // passed to disableProperties.
    customModelDao.disableProperties(Collections.singleton(enabled));

    CustomProperty disabled = customModelDao.getPropertyById(id);
    assertTrue(disabled.isDisabled());

    // A second property that stays enabled, so the next query has to tell the two apart and return
    // only the disabled one.
    CustomProperty p2 = makeProperty("prop2", CustomPropertyType.TEXT);
    createProperty(p2);

    Collection<CustomProperty> allDisabled = customModelDao.getDisabledProperties();
    assertEquals(id, Iterables.getOnlyElement(allDisabled).getId());
  }

  /**
   * Creates the namespace "namespace" and the class custom.customClass, then returns a property
   * that has not been saved; the caller must pass it to createProperty. Because the containers use
   * fixed names, each test calls this at most once.
   */
  private CustomProperty setupPropAndContainers(String name, CustomPropertyType type) {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    return makeProperty(name, type);
  }

  @Test
  public void testEnableProperty() {
    CustomProperty p1 = setupPropAndContainers("admin", CustomPropertyType.TEXT);
    // createProperty does not pass this flag, so the stored row becomes disabled only through the
    // disableProperties call below.
    p1.setDisabled(true);
    long id = createProperty(p1);
    // The id is copied onto p1 so that the enable and disable calls below receive the id of the
    // stored row.
    p1.setId(id);
    customModelDao.disableProperties(Collections.singleton(p1));

    // Enabling right after disabling must clear the flag both on the row and in the list of
    // disabled properties.
    customModelDao.enableProperties(Collections.singleton(p1));
    assertFalse(customModelDao.getPropertyById(p1.getId()).isDisabled());
    Collection<CustomProperty> allDisabled = customModelDao.getDisabledProperties();
    assertTrue(allDisabled.isEmpty());
  }

  @Test
  public void testStartPurgingProperty() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty p1 = makeProperty("admin", CustomPropertyType.TEXT);
    long id = createProperty(p1);

    CustomProperty notPurging = customModelDao.getPropertyById(id);
    assertFalse(notPurging.isPurging());
    // Purging is started on the object read back by id, which carries the stored row's id.
    customModelDao.startPurging(Collections.singleton(notPurging));

    CustomProperty purging = customModelDao.getPropertyById(id);
    assertTrue(purging.isPurging());

    // A property that is never purged, so getPurgingProperties must return only the first one.
    CustomProperty p2 = makeProperty("prop2", CustomPropertyType.TEXT);
    createProperty(p2);

    Collection<CustomProperty> allPurging = customModelDao.getPurgingProperties();
    assertEquals(id, Iterables.getOnlyElement(allPurging).getId());
  }

  @Test
  public void testEndPurgingProperty() {
    long now = Instant.now().getMillis();
    createNamespace("namespace", now);
    createCustomClass(now, "custom", "customClass");

    CustomProperty p1 = makeProperty("admin", CustomPropertyType.TEXT);
    long id = createProperty(p1);
    p1.setId(id);

    // Starting and then stopping purging must leave the row marked as not purging, and the list of
    // purging properties empty.
    customModelDao.startPurging(Collections.singleton(p1));
    customModelDao.stopPurging(Collections.singleton(p1));
    assertFalse(customModelDao.getPropertyById(p1.getId()).isPurging());
    Collection<CustomProperty> allPurging = customModelDao.getPurgingProperties();
    assertTrue(allPurging.isEmpty());
  }

  @Test
  public void testDeleteProperties() {
    CustomProperty p1 = setupPropAndContainers("admin", CustomPropertyType.TEXT);
    long id = createProperty(p1);
    p1.setId(id);
    assertNotNull(customModelDao.getPropertyById(id));
    // Bulk delete takes whole property objects, so p1 needs its id set first; afterwards the
    // lookup by id returns null.
    customModelDao.deleteProperties(Collections.singleton(p1));
    assertNull(customModelDao.getPropertyById(id));
  }

  @Test
  public void testUpdateProperties() {
    CustomProperty p1 = setupPropAndContainers("admin", CustomPropertyType.TEXT);
    long id = createProperty(p1);
    p1.setId(id);

    CustomProperty result = customModelDao.getPropertyById(id);
    assertNotNull(result);

    p1.setDisplayName("newName");
    p1.setDescription("newDescription");
    // Changes every editable field at once, including the disabled flag, and each change is
    // asserted after reading the row back.
    p1.setMaxLength(1000000);
    p1.setDisabled(true);
    p1.setPattern("iamtheverymodelofeverymodernmajorgeneral");

    customModelDao.updateProperties(Collections.singleton(p1));

    result = customModelDao.getPropertyById(p1.getId());
    assertEquals(result.getDisplayName(), p1.getDisplayName());
    assertEquals(result.getDescription(), p1.getDescription());
    assertEquals(result.getMaxLength(), p1.getMaxLength());
    assertEquals(result.getPattern(), p1.getPattern());
    // Checks that the disabled flag is also written through updateProperties, not only through
    // disableProperties.
    assertTrue(result.isDisabled());
  }

  @Test
  public void testSetEnumValues() {
    CustomProperty p1 = setupPropAndContainers("admin", CustomPropertyType.ENUM);
    p1.setEnumValues(Sets.newHashSet("bar", "foo"));
    long id = createProperty(p1);
    p1.setId(id);

    // The values "bar" and "foo" were stored through createProperty because the type passed to
    // setupPropAndContainers is ENUM.
    assertEquals(p1.getEnumValues(), customModelDao.getEnumValues(id));
    p1.setEnumValues(Sets.newHashSet("boo", "foo"));
    // Replaces the set: "bar" is removed, "boo" is added and "foo" stays, so the equality check
    // below shows the old values were replaced, not merged.
    customModelDao.setEnumValues(id, p1.getEnumValues());
    assertEquals(p1.getEnumValues(), customModelDao.getEnumValues(id));
  }

  @Test
  public void testSetEmptyEnumValuesKeepsValues() {
    CustomProperty p1 = setupPropAndContainers("admin", CustomPropertyType.ENUM);
    p1.setEnumValues(Sets.newHashSet("bar", "foo"));
    long id = createProperty(p1);
    // An IllegalArgumentException is tolerated; whether or not one is thrown, the stored values
    // must still equal {bar, foo} afterwards.
    try {
      customModelDao.setEnumValues(id, Collections.<String>emptySet());
    } catch (IllegalArgumentException expected) {
      // An empty set is refused; the stored values must stay.
    }
    assertEquals(p1.getEnumValues(), customModelDao.getEnumValues(id));
  }
}
