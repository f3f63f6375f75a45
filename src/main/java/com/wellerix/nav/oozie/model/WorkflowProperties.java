/*
 * Maps each filterable property of a workflow to the name of its getter, returned unchanged by
 * getGetterMethod.
 */
package com.wellerix.nav.oozie.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * The enum to be used in filters for Workflows
 */
public enum WorkflowProperties implements PropertyEnum {
  TYPE("getType"),
  /**
   * Holds getWfIds, the same getter string as JobProperties.WORKFLOW_IDS.
   */
  WORKFLOW_IDS("getWfIds"),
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

  /**
   * Called once per constant when the enum is initialized, to store its getter name.
   */
  private WorkflowProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
