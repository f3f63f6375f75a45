/*
 * Enumerates the export sub-operation properties, each constant holding an accessor name as a
 * plain string that getGetterMethod hands back; it matches the import variant minus
 * DB_COLUMN_EXPRESSION.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SqoopExportSubOperationProperties implements PropertyEnum {
  FIELD_INDEX("getFieldIndex"),
  INPUTS("getInputs"),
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
  /**
   * The compiler does not check these strings, so a renamed accessor goes unnoticed here.
   */
  private String getterMethod;

  private SqoopExportSubOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod(){
    return getterMethod;
  }
}
