/*
 * Maps each Pig relation property to the name of its getter method, held as a string. A relation
 * adds a file system path and a script id to the properties that end every Pig and Spark enum in
 * this package set.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Properties of a Pig relation.
 */
public enum PigRelationProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
  SCRIPT_ID("getScriptId"),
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

  PigRelationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod() {
    return getterMethod;
  }
}
