package com.wellerix.nav.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.nav.api.v10.ModelResourceV10;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.core.model.custom.CustomPropertyType;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;

import org.junit.Test;

/** The built-in model catalog, managed-metadata model administration. */
public class ModelApiTest extends ApiTestBase {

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
    try {
      models().createCustomProperty("finance", grade);
      fail();
    } catch (RuntimeException e) {
      assertEquals(400, status(e));
    }
    assertNull(models().getCustomProperty("finance", "grade"));

    models().deleteEmptyNamespace("finance");
    assertNull(models().getNamespace("finance"));
  }
}
