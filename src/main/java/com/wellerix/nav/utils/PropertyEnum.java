package com.wellerix.nav.utils;

/**
 * Implemented by the *Properties enums: each constant names a model property and the getter that
 * reads it.
 */
public interface PropertyEnum {
  String getGetterMethod();
}
