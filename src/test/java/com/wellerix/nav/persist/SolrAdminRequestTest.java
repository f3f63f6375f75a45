/*
 * Runs SolrAdminRequest against the embedded Solr from SolrTestBase, using the "nav_elements"
 * core. It covers reading field definitions, adding fields through the schema API, reading the
 * unique key, and fetching core size and core properties. Field lookups go through getSolrServer,
 * while calls that need raw HTTP go through getHttpSolrServer. All tests in the class share one
 * server for the class's lifetime, so schema changes made by one test stay visible to the others.
 */
package com.wellerix.nav.persist;

import com.wellerix.nav.persist.solr.Field;
import com.google.common.base.Optional;

import org.apache.solr.common.util.SimpleOrderedMap;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test Solr Admin Interactions
 */
public class SolrAdminRequestTest extends SolrTestBase {

  @Test
  public void testGetUniqueField() throws Exception {
    // "identity" is the schema's unique key, as testUniqueKey also asserts, so it is expected to
    // be a single-valued stored string.
    Optional<Field> identityField = SolrAdminRequest.getField(getSolrServer(),
        "nav_elements", "identity");
    Assert.assertTrue(identityField.isPresent());
    Field identity = identityField.get();
    Assert.assertEquals("identity", identity.getName());
    Assert.assertEquals("string", identity.getType());
    Assert.assertTrue(identity.isIndexed());
    Assert.assertTrue(identity.isStored());
    Assert.assertFalse(identity.isMultiValued());
  }

  @Test
  public void testGetMultivaluedField() throws Exception {
    // The expected type "ngramedText" and the indexed-but-not-stored flags come from the schema in
    // the copied configuration.
    Optional<Field> searchableTagsField = SolrAdminRequest.getField(
        getSolrServer(), "nav_elements", "searchableTags");
    Assert.assertTrue(searchableTagsField.isPresent());
    Field searchableTags = searchableTagsField.get();
    Assert.assertEquals("searchableTags", searchableTags.getName());
    Assert.assertEquals("ngramedText", searchableTags.getType());
    Assert.assertTrue(searchableTags.isIndexed());
    Assert.assertFalse(searchableTags.isStored());
    Assert.assertTrue(searchableTags.isMultiValued());
  }

  @Test
  public void testGetNonExistentField() throws Exception {
    Optional<Field> nonExistentField = SolrAdminRequest.getField(
        getSolrServer(), "nav_elements", "non_existent_field");
    // An unknown field name yields an absent Optional rather than an exception.
    Assert.assertFalse(nonExistentField.isPresent());
  }

  @Test
  public void testAddField() throws Exception {
    String fieldName = "newField";
    Field newField = new Field(fieldName, "string", true, true, true);
    Optional<Field> field = SolrAdminRequest.getField(getSolrServer(),
        "nav_elements", fieldName);
    // Confirms the field is absent first, so a pass shows that addField created it and that it was
    // not already in the schema.
    Assert.assertFalse(field.isPresent());
    SolrAdminRequest.addField(getHttpSolrServer(), "nav_elements",
        newField);
    // Reads the field back through the ordinary server to check that the schema change is visible
    // outside the request that made it.
    field = SolrAdminRequest.getField(getSolrServer(),
        "nav_elements", fieldName);
    Assert.assertTrue(field.isPresent());
    Assert.assertEquals(newField.getName(), field.get().getName());
    Assert.assertEquals(newField.getType(), field.get().getType());
    Assert.assertEquals(newField.isIndexed(), field.get().isIndexed());
    Assert.assertEquals(newField.isMultiValued(), field.get().isMultiValued());
    Assert.assertEquals(newField.isStored(), field.get().isStored());
  }

  /**
   * Adding a field whose name already exists in the schema must fail with a RuntimeException.
   */
  @Test(expected = RuntimeException.class)
  public void testAddExistingField() throws Exception {
    String fieldName = "identity";
    Field newField = new Field(fieldName, "string", false, true, true);
    SolrAdminRequest.addField(getHttpSolrServer(), "nav_elements",
        newField);
  }

  /**
   * The same duplicate "identity" field as above must be skipped here without an exception; the
   * test passes by not throwing.
   */
  @Test
  public void testAddFieldIfNotExist() throws Exception {
    String fieldName = "identity";
    Field newField = new Field(fieldName, "string", false, true, true);
    SolrAdminRequest.addFieldIfNotExist(getHttpSolrServer(), "nav_elements",
        newField);
  }

  @Test
  public void testUniqueKey() throws Exception {
    Assert.assertEquals("identity", SolrAdminRequest.getUniqueKey(
        getHttpSolrServer(), "nav_elements"));
  }

  @Test
  public void testGetSolrCoreSize() throws Exception {
    String size = SolrAdminRequest.getSolrCoreSize(getHttpSolrServer(),
        "nav_elements");
    assertNotNull(size);
  }

  @Test
  public void testGetCorePropertiesString() throws Exception {
    SimpleOrderedMap prop = SolrAdminRequest.getCoreProperties(
        getHttpSolrServer(), "nav_elements");
    // The "instanceDir" entry of the core status is read as a plain String.
    String instanceDirectory = (String) prop.get("instanceDir");
    assertNotNull(instanceDirectory);
  }

  @Test
  public void testGetCorePropertiesSimpleOrderedMap() throws Exception {
    SimpleOrderedMap prop = SolrAdminRequest.getCoreProperties(
        getHttpSolrServer(), "nav_elements");
    // The "index" entry is itself a nested map, which distinguishes it from the scalar property
    // read in the previous test.
    SimpleOrderedMap<String> indexProp =
        (SimpleOrderedMap<String>) prop.get("index");
    assertNotNull(indexProp);
  }
}
