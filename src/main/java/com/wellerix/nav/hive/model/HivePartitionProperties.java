/*
 * Pairs each Hive partition property with the name of its getter, kept as a string and returned by
 * getGetterMethod.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HivePartitionProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
  LAST_ACCESSED("getLastAccessed"),
  /**
   * COL_VALUES reads getColValues; the string must match the getter exactly, since nothing here
   * checks it at compile time.
   */
  COL_VALUES("getColValues"),
  CREATED("getCreated"),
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

  HivePartitionProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
