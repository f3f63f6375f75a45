/*
 * Maps each filterable property of a job execution to the name of the getter that reads it,
 * exposed through getGetterMethod of PropertyEnum. Each constant stores its string once, at
 * construction, and returns it unchanged.
 */
package com.wellerix.nav.mapreduce.model;

import com.wellerix.nav.utils.PropertyEnum;

/**
 * The enum to be used in filters for job executions
 */
public enum JobExecutionProperties implements PropertyEnum {
    ENDED("getEnded"),
    /**
     * The getter name keeps its exact case, getJobID, unlike getJobId in
     * WorkflowInstanceProperties.
     */
    JOB_ID("getJobID"),
    INPUT_RECURSIVE("isInputRecursive"),
    SOURCE_TYPE("getSourceType"),
    INPUTS("getInputs"),
    ERROR_CODES("getErrorCodes"),
    OUTPUTS("getOutputs"),
    STARTED("getStarted"),
    PRINCIPAL("getPrincipal"),
    WORKFLOW_INST_ID("getWfInstId"),
    TYPE("getType"),
    EXTRACTOR_RUN_ID("getExtractorRunId"),
    DELETE_TIME("getDeleteTime"),
    USER_ENTITY("isUserEntity"),
    DELETED("isDeleted"),
    ORIGINAL_NAME("getOriginalName"),
    ORIGINAL_DESCRIPTION("getOriginalDescription"),
    SRC_ID("getSourceId"),
    PARENT_PATH("getParentPath"),
    NAME("getName");

    private String getterMethod;

    private JobExecutionProperties(String getterMethod) {
      this.getterMethod = getterMethod;
    }

    @Override
    public String getGetterMethod() {
      return getterMethod;
    }
}
