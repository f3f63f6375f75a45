/*
 * Maps each Spark operation property to the name of its getter method, held as a string. Compared
 * with a part, it adds only the workflow ids property.
 */
package com.wellerix.nav.pushextractor.spark.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SparkOperationProperties
  implements PropertyEnum {
  /**
   * Maps to the abbreviated "getWfIds", the same string the Pig operation enum uses.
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

  SparkOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod() {
    return getterMethod;
  }
}
