/*
 * Maps each Pig operation execution property to the name of its getter method, held as a string.
 * The list adds inputs, outputs, error codes, start and end, principal and workflow instance to
 * the properties ending the other enums here.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum PigOperationExecutionProperties implements PropertyEnum {
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  OUTPUTS("getOutputs"),
  STARTED("getStarted"),
  ENDED("getEnded"),
  PRINCIPAL("getPrincipal"),
  /**
   * The constant name and the getter name differ: WORKFLOW_INST_ID maps to "getWfInstId", just as
   * SRC_ID maps to "getSourceId".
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

  PigOperationExecutionProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
