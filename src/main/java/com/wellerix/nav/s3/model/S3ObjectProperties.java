/*
 * Maps each S3 object property to the name of its getter method, held as a string. It adds
 * object-level values such as path, bucket name, ETag, storage class, version id, encryption,
 * depth and size to the region, owner and shared properties also found in the bucket enum.
 */
package com.wellerix.nav.s3.model;

import com.wellerix.nav.utils.PropertyEnum;

public enum S3ObjectProperties implements PropertyEnum {
  FILE_SYSTEM_PATH("getFileSystemPath"),
  BUCKET_NAME("getBucketName"),
  /**
   * Keeps the capital T of ETag, so the string is "getETag", not "getEtag".
   */
  ETAG("getETag"),
  OWNER_ID("getOwnerId"),
  STORAGE_CLASS("getStorageClass"),
  SEQUENCER("getSequencer"),
  VERSION_ID("getVersionId"),
  ENCRYPTION("getEncryption"),
  LAST_MODIFIED("getLastModified"),
  DEPTH("getDepth"),
  TYPE("getType"),
  /**
   * This boolean uses the is-prefixed "isImplicit", like USER_ENTITY and DELETED below.
   */
  IMPLICIT("isImplicit"),
  SIZE("getSize"),
  REGION("getRegion"),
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

  S3ObjectProperties(String getterMethod) {
    this.getterMethod = getterMethod;
  }

  public String getGetterMethod() {
    return getterMethod;
  }
}
