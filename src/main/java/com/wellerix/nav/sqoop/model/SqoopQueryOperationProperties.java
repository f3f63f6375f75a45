/*
 * Enumerates query-operation properties, each constant storing an accessor name string returned by
 * getGetterMethod; it adds query text, database user and URL, operation type and workflow ids to
 * the shared metadata entries.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SqoopQueryOperationProperties implements PropertyEnum {
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  QUERY_TEXT("getQueryText"),
  DB_USER("getDbUser"),
  DB_URL("getDbUrl"),
  OPERATION_TYPE("getOperationType"),
  /**
   * Stored as getWfIds, so the string must keep that abbreviated spelling.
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

  private SqoopQueryOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod(){
    return getterMethod;
  }
}
