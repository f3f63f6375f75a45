/*
 * Lists the properties of a query, each constant holding the getter name that getGetterMethod
 * returns.
 */
package com.wellerix.nav.impala.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum  ImpalaQueryProperties implements PropertyEnum {
  QUERY_HASH("getQueryHash"),
  /**
   * INPUTS and OUTPUTS name getInputIds and getOutputIds here, while the execution enum maps
   * constants of the same names to getInputs and getOutputs.
   */
  INPUTS("getInputIds"),
  OUTPUTS("getOutputIds"),
  QUERY_TEXT("getQueryText"),
  WORKFLOW_IDS("getWfIds"),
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

  private ImpalaQueryProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
