/*
 * Pairs each Hive query execution property, such as engine, inputs, outputs, start and end times
 * and principal, with its getter name as a string.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HiveQueryExecutionProperties implements PropertyEnum {
  ENGINE_TYPE("getEngineType"),
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  OUTPUTS("getOutputs"),
  STARTED("getStarted"),
  ENDED("getEnded"),
  PRINCIPAL("getPrincipal"),
  /**
   * The getter uses the short form getWfInstId, so look for that string rather than the constant
   * name when renaming.
   */
  WORKFLOW_INST_ID("getWfInstId"),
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

  HiveQueryExecutionProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
