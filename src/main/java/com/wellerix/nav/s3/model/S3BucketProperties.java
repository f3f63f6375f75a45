/*
 * Maps each S3 bucket property to the name of its getter method, held as a string. Besides the
 * common properties, it adds an owner id, creation time, region and owner.
 */
package com.wellerix.nav.s3.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum S3BucketProperties implements PropertyEnum {
  OWNER_ID("getOwnerId"),
  /**
   * The constant name and the getter name differ: CREATED maps to "getCreationTime".
   */
  CREATED("getCreationTime"),
  TYPE("getType"),
  REGION("getRegion"),
  OWNER("getOwner"),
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

  S3BucketProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod() {
    return getterMethod;
  }
}
