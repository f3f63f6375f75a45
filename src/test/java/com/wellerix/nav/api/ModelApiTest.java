/*
 * Drives the model resource of the v14 API root through its built-in catalog reads, its namespace,
 * package, class and property calls, and bulk model uploads that attach properties to classes.
 * Each test fetches the resource anew through models(). In the second test, a refused property
 * creation leaves the namespace empty so it can be deleted. The third test registers a class in
 * one bulk upload and maps to it in a second, so the two uploads must run in that order.
 */
package com.wellerix.nav.api;

import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.nav.api.model.CustomModelWrapper;
import com.wellerix.nav.api.v10.ModelResourceV10;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.wellerix.nav.persistence.relational.dao.impl.CustomModelDAOImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.Test;

/** The built-in model catalog, managed-metadata model administration. */
public class ModelApiTest extends ApiTestBase {
  /**
   * Used only to build the DAO that stores a property directly, bypassing the resource.
   */
  @Inject
  private DataSource dataSource;

  private ModelResourceV10 models() {
    return root.getRootResourceV14().getModelResource();
  }

  @Test
  public void builtInModels() {
    assertTrue(models().getSourceTypes().contains("HIVE"));
    assertTrue(models().getEntityTypes("HDFS").contains(EntityType.FILE));
    assertTrue(models().getModelProperties("HDFS", "FILE").containsKey("fileSystemPath"));
  }

  @Test
  public void namespacesPackagesClassesAndProperties() {
    Namespace namespace = new Namespace();
    namespace.setName("finance");
    models().createNamespace(namespace);
    // Only the name was set on the request object, so the creator is filled in on the service
    // side.
    assertEquals("admin", models().getNamespace("finance").getCreator());

    MetaClassPackage pkg = new MetaClassPackage();
    pkg.setName("ledger");
    models().createPackage(pkg);
    MetaClass account = new MetaClass();
    account.setName("account");
    models().createCustomMetaClass("ledger", account);
    assertEquals("ledger", models().getMetaClass("ledger", "account").getPackageName());

    CustomProperty grade = new CustomProperty();
    grade.setName("grade");
    grade.setPropertyType(CustomPropertyType.ENUM);
    // An ENUM property built with just a name and a type is refused with status 400, and the
    // lookup after it shows that nothing was stored.
    try {
      models().createCustomProperty("finance", grade);
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }
    assertNull(models().getCustomProperty("finance", "grade"));

    // The refusal left the namespace with no property, so the empty-namespace delete applies, and
    // the lookup afterwards returns null.
    models().deleteEmptyNamespace("finance");
    assertNull(models().getNamespace("finance"));
  }

  @Test
  public void bulkModelMapsPropertiesToExistingClasses() {
    MetaClass report = new MetaClass();
    report.setPackageName("etl");
    report.setName("report");
    CustomModelWrapper model = new CustomModelWrapper();
    model.setClasses(ImmutableSet.of(report));
    models().createCustomModel(model);
    Namespace ops = new Namespace();
    ops.setName("ops");
    models().createNamespace(ops);
    // stored directly: the embedded Solr has no schema API for the property's field
    new CustomModelDAOImpl(dataSource, navOptions).createProperty("ops", "notes",
        CustomPropertyType.TEXT, false, null, null, null, 0L, "admin", null);

    // no classes section: the mappings go to the class already registered and to a built-in one
    model = new CustomModelWrapper();
    // Keys name a class as package.class and values name properties as namespace.property;
    // "nav.fselement" is a built-in class, so one upload maps onto both a registered class and a
    // built-in one.
    model.setMappings(ImmutableMap.<String, Set<String>>of("etl.report",
        ImmutableSet.of("ops.notes"), "nav.fselement", ImmutableSet.of("ops.notes")));
    // The returned wrapper echoes the stored mappings, and getOnlyElement below fails on zero or
    // several properties, so each class must end up with exactly the one property.
    assertEquals(ImmutableSet.of("ops.notes"),
        models().createCustomModel(model).getMappings().get("etl.report"));
    assertEquals("notes", getOnlyElement(models().getCustomProperties("etl", "report")).getName());
    assertEquals("notes",
        getOnlyElement(models().getCustomProperties("nav", "fselement")).getName());
  }
}
