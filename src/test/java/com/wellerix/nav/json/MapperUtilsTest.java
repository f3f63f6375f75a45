/*
 * Tests MapperUtils' field readers on JSON objects parsed with Jackson. A string array and a
 * single string both read as string lists. JSON null and missing fields read as empty lists or
 * null, and enum fields map by constant name.
 */
package com.wellerix.nav.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.core.model.EntityType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class MapperUtilsTest {

  @Test
  public void testFieldReads() throws Exception {
    JsonNode node = new ObjectMapper().readTree(
        "{\"ids\": [\"a\", \"b\"], \"id\": \"c\", \"none\": null, \"type\": \"TABLE\"}");
    assertEquals(ImmutableList.of("a", "b"), MapperUtils.getFieldAsStrings(node, "ids"));
    assertEquals(ImmutableList.of("c"), MapperUtils.getFieldAsStrings(node, "id"));
    // A JSON null field gives an empty list, not null.
    assertTrue(MapperUtils.getFieldAsStrings(node, "none").isEmpty());
    // The result of a missing field can still be added to.
    MapperUtils.getFieldAsStrings(node, "missing").add("d");
    // The single-string reader returns Java null for a JSON null field.
    assertNull(MapperUtils.getFieldAsString(node, "none"));
    assertEquals(EntityType.TABLE, MapperUtils.getFieldAsEnum(node, "type", EntityType.class));
    assertNull(MapperUtils.getFieldAsEnum(node, "missing", EntityType.class));
  }

  /**
   * A name that matches no constant throws, whereas a missing field returns null.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testUnknownEnumConstant() throws Exception {
    JsonNode node = new ObjectMapper().readTree("{\"type\": \"NO_SUCH_TYPE\"}");
    MapperUtils.getFieldAsEnum(node, "type", EntityType.class);
  }
}
