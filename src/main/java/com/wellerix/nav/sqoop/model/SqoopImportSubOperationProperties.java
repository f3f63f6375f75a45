/*
 * Enumerates the import sub-operation properties, pairing each constant with an accessor name
 * string returned by getGetterMethod; DB_COLUMN_EXPRESSION is the one entry beyond the export
 * variant.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SqoopImportSubOperationProperties implements PropertyEnum {
  DB_COLUMN_EXPRESSION("getDbColumnExpression"),
  FIELD_INDEX("getFieldIndex"),
  INPUTS("getInputs"),
  TYPE("getType"),
  EXTRACTOR_RUN_ID("getExtractorRunId"),
  DELETE_TIME("getDeleteTime"),
  /**
   * USER_ENTITY and DELETED use is-prefixed names, unlike the get-prefixed rest.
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

  private SqoopImportSubOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod(){
    return getterMethod;
  }
}
