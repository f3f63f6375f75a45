/*
 * Maps each Pig field property to the name of its getter method, held as a string. Each constant
 * stores its name when it is built and getGetterMethod returns it unchanged.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Properties of a Pig field.
 */
public enum PigFieldProperties implements PropertyEnum {
  DATA_TYPE("getDataType"),
  INDEX("getIndex"),
  TYPE("getType"),
  EXTRACTOR_RUN_ID("getExtractorRunId"),
  DELETE_TIME("getDeleteTime"),
  USER_ENTITY("isUserEntity"),
  DELETED("isDeleted"),
  ORIGINAL_NAME("getOriginalName"),
  ORIGINAL_DESCRIPTION("getOriginalDescription"),
  SRC_ID("getSourceId"),
  SOURCE_TYPE("getSourceType"),
  PARENT_PATH("getParentPath"),
  NAME("getName");

  /**
   * Set once by the constructor and never reassigned. Boolean properties such as USER_ENTITY and
   * DELETED use an is-prefixed name instead of a get-prefixed one.
   */
  private String getterMethod;

  PigFieldProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  /**
   * Get the getter method that corresponds to this property.
   */
  public String getGetterMethod() {
    return getterMethod;
  }
}
