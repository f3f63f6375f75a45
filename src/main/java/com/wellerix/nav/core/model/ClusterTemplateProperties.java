package com.wellerix.nav.core.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Descriptive properties for Cluster Template entities.
 * DO NOT CHANGE OR ALTER ANY PROPERTIES OR SEARCHES WITHOUT FIRST USING THIS
 * ENUM TO
 * START.
 */
public enum ClusterTemplateProperties implements PropertyEnum {
  DEPLOYMENT_TYPE("getDeploymentType"),
  ENVIRONMENT_NAME("getEnvironmentName"),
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

  private ClusterTemplateProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
