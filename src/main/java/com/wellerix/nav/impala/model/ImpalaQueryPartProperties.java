/*
 * Lists the properties of a query part, each constant holding a getter name returned by
 * getGetterMethod; SUB_OPERATION_INDEX is the only constant not found in the other two query
 * enums.
 */
package com.wellerix.nav.impala.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum  ImpalaQueryPartProperties implements PropertyEnum {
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

  private ImpalaQueryPartProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
