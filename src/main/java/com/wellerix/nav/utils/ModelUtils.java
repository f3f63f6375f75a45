package com.wellerix.nav.utils;

public class ModelUtils {

  /**
   * Boolean as stored in integer DB columns: 1 or 0.
   */
  public static int booleanToInt(boolean value) {
    return value ? 1 : 0;
  }
}
