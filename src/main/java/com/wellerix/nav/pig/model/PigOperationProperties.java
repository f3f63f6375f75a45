/*
 * Maps each Pig operation definition property to the name of its getter method, held as a string.
 * getGetterMethod returns the stored name unchanged.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Properties of a Pig operation (definition).
 */
public enum PigOperationProperties implements PropertyEnum {
  OPERATION_TYPE("getOperationType"),
  SCRIPT_ID("getScriptId"),
  /**
   * The string is abbreviated: WORKFLOW_IDS maps to "getWfIds", so the constant name cannot be
   * turned into the getter name by rule.
   */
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

  PigOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod() {
    return getterMethod;
  }
}
