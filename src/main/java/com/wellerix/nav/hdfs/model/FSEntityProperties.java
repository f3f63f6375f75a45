/*
 * Pairs each filesystem entity property with the name of the getter that reads it, kept as a plain
 * string and returned by getGetterMethod to satisfy PropertyEnum.
 */
package com.wellerix.nav.hdfs.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum FSEntityProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
  LAST_ACCESSED("getLastAccessed"),
  /**
   * The constant and getter names differ here, so renaming getReplication means editing this
   * string too, because the compiler checks nothing inside it.
   */
  REPLICATION_COUNT("getReplication"),
  MIME_TYPE("getMimeType"),
  EZ_KEY_NAME("getEZKeyName"),
  BLOCK_SIZE("getBlockSize"),
  LAST_MODIFIED("getLastModified"),
  GROUP("getGroup"),
  CREATED("getCreated"),
  PERMISSIONS("getPermissions"),
  TYPE("getType"),
  SIZE("getSize"),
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

  private String getterMethod;

  FSEntityProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  @Override
  public String getGetterMethod() {
    return getterMethod;
  }
}
