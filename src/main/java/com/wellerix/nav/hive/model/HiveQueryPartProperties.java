/*
 * Pairs each Hive query part property with the name of its getter, returned as a string by
 * getGetterMethod.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HiveQueryPartProperties implements PropertyEnum {
  /**
   * SUB_OPERATION_INDEX reads the plain getIndex, not getFieldIndex as the column and field enums
   * do.
   */
  SUB_OPERATION_INDEX("getIndex"),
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

  private String getterMethod;

  HiveQueryPartProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
