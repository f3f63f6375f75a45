/*
 * Checks that JsonModelLoader reads audit event models from JSON files, given either a directory
 * path or a classpath*: location. It also checks the table name, service type and property counts
 * of the loaded models.
 */
package com.wellerix.nav.utils;

import com.wellerix.nav.audit.model.AuditEventModel;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test to verify that properties are correctly loaded from json files.
 */
public class JsonModelLoaderTest {

  @Test
  public void testBuildFromObject() {
    // The empty resource name gives the root of the test classpath, and its filesystem path is
    // passed to the loader.
    URL url = this.getClass().getClassLoader().getResource("");
    List<AuditEventModel> models =
        new JsonModelLoader().readEventModels(url.getPath());
    Assert.assertEquals(1, models.size());

    AuditEventModel fooModel = models.get(0);
    Assert.assertEquals("FOO_AUDIT_EVENTS", fooModel.getTableName());
    Assert.assertEquals(8, AuditEventModel.getCommonProperties().size());
    Assert.assertEquals(4, fooModel.getExtraProperties().size());
    Assert.assertEquals("foo", fooModel.getServiceType());
  }

  @Test
  public void testFileSeenByTwoClassLoadersIsReadOnce() throws Exception {
    // As in the server, where the web app's and the server's class loaders both see the model
    // files: classpath*: finds each file twice.
    URL root = new File(getClass().getClassLoader().getResource("audit-models").toURI())
        .getParentFile().toURI().toURL();
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    // The inner loader has no parent of its own, so each loader resolves audit-models to the same
    // directory on its own.
    Thread.currentThread().setContextClassLoader(
        new URLClassLoader(new URL[] {root}, new URLClassLoader(new URL[] {root}, null)));
    try {
      List<AuditEventModel> models =
          new JsonModelLoader().readEventModels("classpath*:audit-models");
      // The count and order together pin down the result after each file has been found twice.
      Assert.assertEquals(2, models.size());
      Assert.assertEquals("SENTRY", models.get(0).getServiceType());
      Assert.assertEquals("SOLR", models.get(1).getServiceType());
    } finally {
      // Restoring the earlier context loader keeps the two-loader setup from affecting later tests
      // on this thread.
      Thread.currentThread().setContextClassLoader(previous);
    }
  }
}
