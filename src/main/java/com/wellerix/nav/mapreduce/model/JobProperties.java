/*
 * Maps each filterable property of a job to the name of its getter, returned unchanged by
 * getGetterMethod from the string given to the constructor.
 */
package com.wellerix.nav.mapreduce.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * The enum to be used in filters for jobs
 */
public enum JobProperties implements PropertyEnum {
  INPUT_FORMAT("getInputFormat"),
  OUTPUT_FORMAT("getOutputFormat"),
  OUTPUT_KEY("getOutputKey"),
  OUTPUT_VALUE("getOutputValue"),
  REDUCER("getReducer"),
  ORIGINAL_NAME("getOriginalName"),
  SOURCE_TYPE("getSourceType"),
  MAPPER("getMapper"),
  /**
   * Holds getWfIds, the same getter string as WorkflowProperties.WORKFLOW_IDS.
   */
  WORKFLOW_IDS("getWfIds"),
  TYPE("getType"),
  EXTRACTOR_RUN_ID("getExtractorRunId"),
  DELETE_TIME("getDeleteTime"),
  USER_ENTITY("isUserEntity"),
  DELETED("isDeleted"),
  ORIGINAL_DESCRIPTION("getOriginalDescription"),
  SRC_ID("getSourceId"),
  PARENT_PATH("getParentPath"),
  NAME("getName");

  /**
   * Set only in the constructor, so each constant's value stays fixed.
   */
  private String getterMethod;

  private JobProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
