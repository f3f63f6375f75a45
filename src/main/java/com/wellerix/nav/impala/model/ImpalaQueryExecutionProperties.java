/*
 * Lists the properties of a query execution, pairing each constant with the name of the getter
 * that supplies its value and handing that name back through getGetterMethod. The eleven constants
 * from TYPE to NAME carry the same getter names as the query and query part enums.
 */
package com.wellerix.nav.impala.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * An enum that encapsulates the properties within the query execution entity schema.
 */
public enum ImpalaQueryExecutionProperties implements PropertyEnum {
  IMPALA_VERSION("getVersion"),
  INPUTS("getInputs"),
  ERROR_CODES("getErrorCodes"),
  OUTPUTS("getOutputs"),
  STARTED("getStarted"),
  ENDED("getEnded"),
  PRINCIPAL("getPrincipal"),
  WORKFLOW_INST_ID("getWfInstId"),
  TYPE("getType"),
  EXTRACTOR_RUN_ID("getExtractorRunId"),
  DELETE_TIME("getDeleteTime"),
  /**
   * USER_ENTITY and DELETED store names with an is prefix, so the stored names do not all start
   * with get.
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

  private ImpalaQueryExecutionProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
