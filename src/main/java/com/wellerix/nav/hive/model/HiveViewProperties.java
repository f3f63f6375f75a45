/*
 * Pairs each Hive view property with the name of its getter, returned as a string by
 * getGetterMethod; it carries query text and timestamps but no FILE_SYSTEM_PATH.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HiveViewProperties implements PropertyEnum {
  /**
   * Same getter string as QUERY_TEXT in HiveQueryProperties.
   */
  QUERY_TEXT("getQueryText"),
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

  HiveViewProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
