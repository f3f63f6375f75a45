/*
 * Maps each Spark operation execution property to the name of its getter method, held as a string.
 * The constants and strings are the same, in the same order, as the Pig operation execution list,
 * and getGetterMethod returns the stored name unchanged.
 */
package com.wellerix.nav.pushextractor.spark.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Properties of a Spark operation execution.
 */
public enum SparkOperationExecutionProperties implements PropertyEnum {
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  OUTPUTS("getOutputs"),
  STARTED("getStarted"),
  ENDED("getEnded"),
  PRINCIPAL("getPrincipal"),
  /**
   * Abbreviated getter: WORKFLOW_INST_ID maps to "getWfInstId", not a name built from the
   * constant.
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

  SparkOperationExecutionProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
