/*
 * Pairs each dataset property with the name of its getter as a string returned by getGetterMethod,
 * covering storage details such as path, format and compression as well as schema fields.
 */
package com.wellerix.nav.hdfs.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum HdfsDatasetProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
  FILE_FORMAT("getFileFormat"),
  COMPRESSION_TYPE("getCompressionType"),
  PARTITION_COL_NAMES("getPartitionColNames"),
  /**
   * Singular constant, plural getter: PARTITION_TYPE reads getPartitionTypes, while
   * PARTITION_COL_NAMES matches its getter.
   */
  PARTITION_TYPE("getPartitionTypes"),
  DATASET_TYPE("getDatasetType"),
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

  private String getterMethod;

  HdfsDatasetProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
