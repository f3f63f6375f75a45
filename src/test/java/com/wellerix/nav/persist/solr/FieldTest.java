package com.wellerix.nav.persist.solr;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks that Jackson maps Field to and from the JSON shape that the Solr schema API uses.
 */
public class FieldTest {
  ObjectMapper mapper;

  {
    // JUnit creates a new instance for each test method, so each test gets its own mapper.
    mapper = new ObjectMapper();
  }

  @Test
  public void testSerializationAndDeserialization() throws Exception {
    String fieldJson = "{" +
        "    \"name\":\"identity\"," +
        "    \"type\":\"string\"," +
        "    \"multiValued\":false," +
        "    \"indexed\":true," +
        "    \"stored\":true" +
        "}";
    Field field = mapper.readValue(fieldJson, Field.class);
    Assert.assertEquals(field.getName(), "identity");
    Assert.assertEquals(field.getType(), "string");
    Assert.assertFalse(field.isMultiValued());
    Assert.assertTrue(field.isIndexed());
    Assert.assertTrue(field.isStored());
    // Stripping spaces makes the input match compact output, so this passes only if serialization
    // writes the same five properties in the same order.
    Assert.assertEquals(fieldJson.replace(" ", ""), mapper.writeValueAsString(field));
  }
}
