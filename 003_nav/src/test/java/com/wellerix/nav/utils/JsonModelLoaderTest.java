package com.wellerix.nav.utils;

import com.wellerix.nav.audit.model.AuditEventModel;

import java.net.URL;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test to verify that properties are correctly loaded from json files.
 */
public class JsonModelLoaderTest {

  @Test
  public void testBuildFromObject() {
    // An empty resource name gives the classpath root, and exactly one event model is expected to
    // be read from there.
    URL url = this.getClass().getClassLoader().getResource("");
    List<AuditEventModel> models =
        new JsonModelLoader().readEventModels(url.getPath());
    Assert.assertEquals(1, models.size());

    AuditEventModel fooModel = models.get(0);
    Assert.assertEquals("FOO_AUDIT_EVENTS", fooModel.getTableName());
    // The common properties are read through a static method, so they are shared by all models.
    // The extra properties belong to this model only.
    Assert.assertEquals(8, AuditEventModel.getCommonProperties().size());
    Assert.assertEquals(4, fooModel.getExtraProperties().size());
    Assert.assertEquals("foo", fooModel.getServiceType());
  }
}
