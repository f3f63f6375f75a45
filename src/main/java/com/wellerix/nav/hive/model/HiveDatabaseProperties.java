/*
 * Pairs each Hive database property with its getter name as a string, returned by getGetterMethod;
 * beyond FILE_SYSTEM_PATH and TYPE it lists only the constants from EXTRACTOR_RUN_ID to NAME,
 * which the column and query part enums also end with.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HiveDatabaseProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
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

  HiveDatabaseProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
