/*
 * Maps each filterable property of a workflow instance to the name of its getter, returned
 * unchanged by getGetterMethod.
 */
package com.wellerix.nav.oozie.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * The enum to to be used in filters for Workflow instances
 */
public enum WorkflowInstanceProperties implements PropertyEnum {
  JOB_ID("getJobId"),
  STATUS("getStatus"),
  CREATED("getCreated"),
  TYPE("getType"),
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  OUTPUTS("getOutputs"),
  STARTED("getStarted"),
  ENDED("getEnded"),
  PRINCIPAL("getPrincipal"),
  WORKFLOW_INST_ID("getWfInstId"),
  EXTRACTOR_RUN_ID("getExtractorRunId"),
  DELETE_TIME("getDeleteTime"),
  /**
   * Names with an is prefix, as here and for DELETED, are stored as written, not in a get form.
   */
  USER_ENTITY("isUserEntity"),
  DELETED("isDeleted"),
  ORIGINAL_NAME("getOriginalName"),
  ORIGINAL_DESCRIPTION("getOriginalDescription"),
  SRC_ID("getSourceId"),
  SOURCE_TYPE("getSourceType"),
  PARENT_PATH("getParentPath"),
  NAME("getName");

  private String getterMethod;

  /**
   * Enum constructors are private by rule; each constant passes its getter name here once.
   */
  private WorkflowInstanceProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
