package com.wellerix.nav.s3.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * A file or folder of an S3 bucket. Its path is "/bucket/key", without the trailing "/" of a
 * folder's key, so that it equals the parent path of the objects in the folder. The depth counts
 * the folders between it and the bucket, 0 for an object at the top of the bucket. An implicit
 * folder has no object of its own in S3 and exists only as the prefix of the keys under it.
 */
@Searchable(type = "s3object", logicalName = "S3Object", sourceTypes = SourceType.S3,
    entityTypes = {EntityType.FILE, EntityType.DIRECTORY}, displayName = "S3 Object")
public class S3Object extends Entity {

  private EntityType type;
  private String bucketName;
  private String fileSystemPath;
  private Long depth;
  private Boolean implicit;

  public S3Object() {
  }

  public S3Object(String identity, Long id, Long sourceId) {
    super(identity, id, sourceId);
  }

  @Override
  public EntityType getType() {
    return type;
  }

  public void setType(EntityType type) {
    this.type = type;
  }

  @Field(SchemaField.BUCKET_NAME)
  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  @Override
  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  @Field(SchemaField.DEPTH)
  public Long getDepth() {
    return depth;
  }

  public void setDepth(Long depth) {
    this.depth = depth;
  }

  @Field(SchemaField.IMPLICIT)
  public Boolean isImplicit() {
    return implicit;
  }

  public void setImplicit(Boolean implicit) {
    this.implicit = implicit;
  }
}
