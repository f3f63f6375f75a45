package com.wellerix.nav.core.model.custom;

import org.joda.time.Instant;

/**
 * Value type of a managed (custom) property, with the Java type its values are held in.
 */
public enum CustomPropertyType {
  TEXT(String.class),
  ENUM(String.class),
  INTEGER(Integer.class),
  LONG(Long.class),
  FLOAT(Float.class),
  DOUBLE(Double.class),
  BOOLEAN(Boolean.class),
  DATE(Instant.class);

  private final Class<?> valueType;

  CustomPropertyType(Class<?> valueType) {
    this.valueType = valueType;
  }

  public Class<?> getValueType() {
    return valueType;
  }
}
