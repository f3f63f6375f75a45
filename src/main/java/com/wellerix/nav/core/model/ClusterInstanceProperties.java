/*
 * Maps each cluster-instance property to the name of the getter that reads it, returned through
 * PropertyEnum.getGetterMethod; the boolean properties USER_ENTITY and DELETED name "is" getters
 * instead of "get" ones.
 */
package com.wellerix.nav.core.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * Descriptive properties for Cluster entities.
 * DO NOT CHANGE OR ALTER ANY PROPERTIES OR SEARCHES WITHOUT FIRST USING THIS
 * ENUM TO
 * START.
 */
public enum ClusterInstanceProperties implements PropertyEnum {
  CREATED("getCreateTime"),
  ENDED("getEndTime"),
  ALTUS_ENV_CRN("getAltusEnvCrn"),
  ALTUS_CLUSTER_CRN("getAltusClusterCrn"),
  ALTUS_CLUSTER_TYPE("getAltusClusterType"),
  ALTUS_WORKER_INSTANCE_TYPE("getAltusWorkerInstanceType"),
  ALTUS_COMPUTE_WORKER_INSTANCE_TYPE("getAltusComputeWorkerInstanceType"),
  ALTUS_AWS_REGION("getAltusAwsRegion"),
  CLUSTER_UUID("getClusterUuid"),
  TYPE("getType"),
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
  /**
   * The getter is held as a plain string, so renaming a getter on the entity is not caught at
   * compile time and the matching constant must be updated by hand.
   */
  private String getterMethod;

  private ClusterInstanceProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
