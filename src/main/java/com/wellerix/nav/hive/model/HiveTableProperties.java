/*
 * Pairs each Hive table property, from storage and serde settings to ownership and timestamps,
 * with the name of its getter as a string returned by getGetterMethod.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HiveTableProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
  INPUT_FORMAT("getInputFormat"),
  OUTPUT_FORMAT("getOutputFormat"),
  COMPRESSED("isCompressed"),
  /**
   * Getter strings here spell Serde and Part as written, such as getSerdeLibName and
   * getPartColNames, which do not follow the constant names letter for letter.
   */
  SER_DE_LIB_NAME("getSerdeLibName"),
  PARTITION_COL_NAMES("getPartColNames"),
  CLUSTERED_BY_COL_NAMES("getClusteredByColNames"),
  SORT_BY_COL_NAMES("getSortByColNames"),
  SER_DE_NAME("getSerdeName"),
  OWNER("getOwner"),
  LAST_MODIFIED_BY("getLastModifiedBy"),
  LAST_ACCESSED("getLastAccessed"),
  LAST_MODIFIED("getLastModified"),
  CREATED("getCreated"),
  SOURCE_TYPE("getSourceType"),
  TYPE("getType"),
  EXTRACTOR_RUN_ID("getExtractorRunId"),
  DELETE_TIME("getDeleteTime"),
  USER_ENTITY("isUserEntity"),
  DELETED("isDeleted"),
  ORIGINAL_NAME("getOriginalName"),
  ORIGINAL_DESCRIPTION("getOriginalDescription"),
  SRC_ID("getSourceId"),
  PARENT_PATH("getParentPath"),
  NAME("getName");

  private String getterMethod;

  HiveTableProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
