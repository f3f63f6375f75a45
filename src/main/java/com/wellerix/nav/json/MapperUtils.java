package com.wellerix.nav.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Reads fields of a JSON tree. A missing or null field reads as null (or as an empty collection).
 */
public class MapperUtils {

  public static String getFieldAsString(JsonNode node, String field) {
    JsonNode value = node.get(field);
    return value == null || value.isNull() ? null : value.asText();
  }

  /**
   * The values of an array field, or the single value of a scalar field, as a modifiable list.
   */
  public static Collection<String> getFieldAsStrings(JsonNode node, String field) {
    List<String> values = Lists.newArrayList();
    JsonNode value = node.get(field);
    if (value == null || value.isNull()) {
      return values;
    }
    if (value.isArray()) {
      for (JsonNode element : value) {
        values.add(element.asText());
      }
    } else {
      values.add(value.asText());
    }
    return values;
  }

  /**
   * The enum constant named by the field; IllegalArgumentException if no constant has that name.
   */
  public static <E extends Enum<E>> E getFieldAsEnum(JsonNode node, String field,
      Class<E> enumClass) {
    String value = getFieldAsString(node, field);
    return value == null ? null : Enum.valueOf(enumClass, value);
  }
}
