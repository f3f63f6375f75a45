/*
 * Enumerates table-import operation properties, binding each constant to an accessor name string
 * that getGetterMethod returns; DB_WHERE is the entry it has beyond the table-export variant.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum SqoopTableImportOperationProperties implements PropertyEnum {
  DB_WHERE("getDbWhere"),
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
   * The compiler does not catch a typo here, since the value is only a string.
   */
  private String getterMethod;

  private SqoopTableImportOperationProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod(){
    return getterMethod;
  }
}
