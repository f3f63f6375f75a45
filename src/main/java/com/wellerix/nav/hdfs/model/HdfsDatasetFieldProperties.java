/*
 * Pairs each dataset field property with the name of its getter as a string, returned through
 * getGetterMethod for PropertyEnum.
 */
package com.wellerix.nav.hdfs.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HdfsDatasetFieldProperties implements PropertyEnum {
  /**
   * INDEX reads getFieldIndex, not getIndex, so the constant name alone does not give the getter.
   */
  INDEX("getFieldIndex"),
  TYPE("getType"),
  SCHEMA_NAME("getSchemaName"),
  SCHEMA_ALIASES("getSchemaAliases"),
  SCHEMA_NAMESPACE("getSchemaNamespace"),
  DATA_TYPE("getDataType"),
  FULL_DATA_TYPE("getFullDataType"),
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

  /**
   * Set once in the constructor and never reassigned within this enum.
   */
  private String getterMethod;

  HdfsDatasetFieldProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
