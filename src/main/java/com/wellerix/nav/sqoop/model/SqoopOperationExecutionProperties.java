/*
 * Enumerates operation-execution properties, mapping each constant to an accessor name string that
 * getGetterMethod returns; besides the shared metadata entries it covers inputs, outputs, error
 * codes, start and end, principal and workflow instance id.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SqoopOperationExecutionProperties implements PropertyEnum {
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  OUTPUTS("getOutputs"),
  STARTED("getStarted"),
  ENDED("getEnded"),
  PRINCIPAL("getPrincipal"),
  /**
   * The stored name is getWfInstId, abbreviated unlike the constant.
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

  private SqoopOperationExecutionProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod(){
    return getterMethod;
  }
}
