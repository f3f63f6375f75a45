/*
 * Maps database column type names to constants both ways: getTypeNames lists each constant's name
 * in declaration order, and create, which Jackson calls, returns the constant whose name matches
 * ignoring case.
 */
package com.wellerix.nav.audit.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * data types of columns in the database.
 */
public enum DataType {
  TINY_INT("tinyint"),
  BIG_INT("bigint"),
  INTEGER("integer"),
  LONG_TEXT("longtext"),
  VAR_CHAR("varchar");

  private String typeName;

  DataType(String name) {
    this.typeName = name;
  }

  public static List<String> getTypeNames() {
    List<String> typeNames = Lists.newArrayList();
    for (DataType type : DataType.values()) {
      typeNames.add(type.typeName);
    }
    return typeNames;
  }

  /**
   * Create a data type from a string. Used by Jackson for (de)serialization.
   */
  @JsonCreator
  public static DataType create(String val) throws Exception {
    for (DataType type : DataType.values()) {
      // Matching is on typeName, so "VARCHAR" gives VAR_CHAR but "VAR_CHAR" fails, and a null
      // input never matches.
      if (type.typeName.equalsIgnoreCase(val)) {
        return type;
      }
    }
    throw new Exception(
        String.format(
            "Unexpected data type '%s'. Must be one of %s", val, getTypeNames()));
  }
}
