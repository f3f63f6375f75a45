package com.wellerix.nav.hdfs.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.search.SchemaField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import org.joda.time.Instant;

/**
 * File system element abstraction
 */
@Searchable(type = "fselement")
public class FSEntity extends Entity {

  /**
   * getSourceType returns this for every instance, whatever Source it was built with.
   */
  private static final SourceType RESOURCE_TYPE = SourceType.HDFS;

  private String fileSystemPath;
  private EntityType type;
  /**
   * Boxed types let an unset value stay null instead of defaulting to 0 or false.
   */
  private Long size;
  private Short replicationFactor;

  private Instant created;
  private Instant lastModified;
  private Instant lastAccessed;

  private String permissions;
  private String owner;
  private String group;
  /**
   * isDeleted returns this boxed value, so it is null until set, and unboxing it then throws
   * NullPointerException.
   */
  private Boolean isDeleted;

  private Long blockSize;
  private String mimeType;
  private Long deleteTime;

  /**
   * Leaves every field declared in this class null.
   */
  public FSEntity() {
  }

  /**
   * Constructs a FSEntity with given parameters
   *
   * @param fileSystemPath File system path of the underlying entity
   * @param type Type of the underlying entity
   * @param source Source this file system entity comes from
   * @param id The new id
   */
  public FSEntity(String fileSystemPath, EntityType type, Source source, String id) {
    // A null id falls back to the path. A null source yields a null resource id rather than an
    // exception.
    super(id != null ? id : fileSystemPath, source != null ? source.getIdentity() : null);
    this.fileSystemPath = fileSystemPath;
    this.type = type;
  }

  /**
   * Constructs a FSEntity with its identity and numeric id, in the given source.
   */
  public FSEntity(String fileSystemPath, EntityType type, Source source, String identity,
      Long id) {
    super(identity, id, source != null ? source.getId() : null);
    this.fileSystemPath = fileSystemPath;
    this.type = type;
  }

  /**
   * Constructs a FSEntity whose id is generated from the source and path.
   *
   * @param fileSystemPath File system path of the underlying entity
   * @param type Type of the underlying entity
   * @param source Source this file system entity comes from
   * @param hdfsIdGenerator Id generator in the HDFS extractor
   */
  public FSEntity(String fileSystemPath, EntityType type, Source source, HdfsIdGenerator hdfsIdGenerator) {
    // The id comes from the static generateFSEntityIdentity with this source and path.
    // HdfsReader.getActualElement uses the same call, so both produce the same id for one path.
    this(fileSystemPath, type, source,
        HdfsIdGenerator.generateFSEntityIdentity(source, fileSystemPath));
  }

  /**
   * Constructs a FSEntity instance with a given id
   *
   * @param id The entity id
   * @param resourceId The id of the source this entity comes from
   */
  public FSEntity(String id, String resourceId) {
    // Path, type and all metadata stay null. HdfsReader uses this form for the target of a
    // .navigator file.
    super(id, resourceId);
  }

  /**
   * Constructs a FSEntity known only by its identity, numeric id and source id.
   */
  public FSEntity(String identity, Long id, Long sourceId) {
    super(identity, id, sourceId);
  }

  /**
   * The type (file or directory) of the underlying entity
   *
   * @return the type of the entity
   */
  public EntityType getType() {
    return type;
  }

  /**
   * @param type set the entity type
   */
  public void setType(EntityType type) {
    this.type = type;
  }

  /**
   * The file system path of the underlying entity
   *
   * @return the path of the underlying entity
   */
  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  /**
   * @param fileSystemPath set the file system path of the underlying entity.
   */
  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  /**
   * The time the underlying entity was created
   *
   * @return the date the entity was created on
   */
  @Field(SchemaField.CREATED)
  public Instant getCreated() {
    return created;
  }

  /**
   * @param created the date and time the entity was created on
   */
  public void setCreated(Instant created) {
    this.created = created;
  }

  /**
   * The time the underlying entity was last modified
   *
   * @return the date the entity was last modified on
   */
  @Field(SchemaField.LAST_MODIFIED)
  public Instant getLastModified() {
    return lastModified;
  }

  /**
   * @param lastModified  the date since the entity was last modfied
   */
  public void setLastModified(Instant lastModified) {
    this.lastModified = lastModified;
  }

  /**
   * The time the underlying entity was last accessed
   *
   * @return the date the entity was last accessed
   */
  @Field(SchemaField.LAST_ACCESSED)
  public Instant getLastAccessed() {
    return lastAccessed;
  }

  /**
   * @param lastAccessed the date and time since last accessed
   */
  public void setLastAccessed(Instant lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  /**
   * The permissions of the underlying entity
   *
   * @return the UNIX-style permissions of the entity
   */
  @Field(SchemaField.PERMISSIONS)
  public String getPermissions() {
    return permissions;
  }

  /**
   * @param permissions sets the UNIX-style permissions of the entity
   */
  public void setPermissions(String permissions) {
    this.permissions = permissions;
  }

  /**
   * The size of the underlying entity
   *
   * @return the size in bytes of the underlying entity
   */
  @Field(SchemaField.SIZE)
  public Long getSize() {
    return size;
  }

  /**
   * @param size sets the size in bytes of the underlying entity
   */
  public void setSize(Long size) {
    this.size = size;
  }

  /**
   * The replication factor of the underlying entity
   *
   * @return the replication factor of the underlying entity
   */
  public Short getReplication() {
    // Unlike most getters here, this and getBlockSize carry no @Field mapping.
    return replicationFactor;
  }

  /**
   * @param replicationFactor sets the replication factor of the underlying entity
   */
  public void setReplication(Short replicationFactor) {
    this.replicationFactor = replicationFactor;
  }

  @JsonIgnore
  public void setReplication(int replicationFactor) {
    this.replicationFactor = (short) replicationFactor;
  }

  /**
   * The owner of the underlying entity
   *
   * @return the owner of the underlying entity
   */
  @Field(SchemaField.OWNER)
  public String getOwner() {
    return owner;
  }

  /**
   * @param owner set the owner of the underlying entity
   */
  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * The group of the underlying entity
   *
   * @return the group of the underlying entity
   */
  @Field(SchemaField.GROUP)
  public String getGroup() {
    return group;
  }

  /**
   * @param group sets the group that the underlying entity is associated with
   */
  public void setGroup(String group) {
    this.group = group;
  }

  /**
   * the type of source
   *
   * @return the type of source
   */
  @Override
  public SourceType getSourceType() {
    return RESOURCE_TYPE;
  }

  /**
   * whether the entity is deleted or not
   *
   * @return boolean specifying whether the entity is deleted or not
   */
  @Field(SchemaField.DELETED)
  public Boolean isDeleted() {
    return isDeleted;
  }

  /**
   * Sets whether an entity is deleted or not
   *
   * @param deleted
   */
  public void setDeleted(Boolean deleted) {
    this.isDeleted = deleted;
  }

  /**
   * Retrieves the mime type of the entity
   *
   * @return mime type
   */
  @Field(SchemaField.MIME_TYPE)
  public String getMimeType() {
    return mimeType;
  }

  /**
   * Sets the mime type of the entity
   *
   * @param mimeType
   */
  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  /**
   * Gets the block size of entity for files
   *
   * @return block size
   */
  public Long getBlockSize() {
    return blockSize;
  }

  /**
   * Allows block size for file entities to be set
   *
   * @param blockSize
   */
  public void setBlockSize(Long blockSize) {
    this.blockSize = blockSize;
  }

  /**
   * Gets the time at which the entity has been or will be deleted.
   * This property is ignored in JSON.
   *
   * @return delete time
   */
  @JsonIgnore
  @Field(SchemaField.DELETE_TIME)
  public Long getDeleteTime() {
    // Although excluded from JSON, this value is still mapped to the DELETE_TIME search field.
    return deleteTime;
  }

  /**
   * Sets the time at which the entity has been marked for deletion.
   *
   * @param deleteTime
   */
  public void setDeleteTime(Long deleteTime) {
    this.deleteTime = deleteTime;
  }
}
