/*
 * Maps each Spark operation part property to the name of its getter method, held as a string. It
 * holds only the block from TYPE to NAME that ends the other Pig and Spark property enums.
 */
package com.wellerix.nav.pushextractor.spark.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Properties of a Spark operation "part".
 */
public enum SparkOperationPartProperties
  implements PropertyEnum {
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

  SparkOperationPartProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod() {
    return getterMethod;
  }
}
