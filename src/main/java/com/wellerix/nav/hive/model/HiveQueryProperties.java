/*
 * Pairs each Hive query property with the name of its getter, returned as a string by
 * getGetterMethod.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HiveQueryProperties implements PropertyEnum {
  QUERY_HASH("getQueryHash"),
  INPUTS("getInputs"),
  OUTPUTS("getOutputs"),
  QUERY_TEXT("getQueryText"),
  /**
   * Like USER_ENTITY and DELETED, this one uses an is prefix, so its string is isUnparsed rather
   * than a get name.
   */
  UNPARSED("isUnparsed"),
  SOURCE_TYPE("getSourceType"),
  WORKFLOW_IDS("getWfIds"),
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

  HiveQueryProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
