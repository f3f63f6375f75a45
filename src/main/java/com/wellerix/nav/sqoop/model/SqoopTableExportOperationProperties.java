/*
 * Enumerates table-export operation properties as constants bound to accessor name strings, read
 * through getGetterMethod; compared with the table-import variant it has no DB_WHERE entry.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SqoopTableExportOperationProperties implements PropertyEnum {
  DB_TABLE("getDbTable"),
  DB_USER("getDbUser"),
  DB_URL("getDbUrl"),
  OPERATION_TYPE("getOperationType"),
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
  /**
   * Assigned once in the private constructor and not changed afterwards.
   */
  private String getterMethod;

  private SqoopTableExportOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod(){
    return getterMethod;
  }
}
