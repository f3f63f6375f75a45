/*
 * Models an entity of a user-registered metadata class. It carries a superset of the built-in
 * entities' properties, all optional and null until set. Its type, package name and metaclass name
 * are caller-set fields that override the values Entity derives from the class and its annotation.
 * Because the annotation names exactly one source type, Entity reports SDK for it. Its parent id
 * can be resolved lazily through a supplier, so it can refer to a parent created later in the same
 * run.
 */
package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Supplier;

import java.util.Collection;

import org.joda.time.Instant;

/**
 * An entity of a metadata class of a user-registered (SDK) package. It carries the properties of
 * every built-in kind of entity, and the package and class that define its managed properties.
 */
@Searchable(type = "sdk_entity", logicalName = "CustomEntity", sourceTypes = SourceType.SDK,
    displayName = "Custom Entity",
    description = "An entity of a metadata class registered by a client application.")
public class CustomEntity extends Entity {

  /**
   * Null until setType is called, and getType returns it as is, so an entity whose type was never
   * set reports null.
   */
  private EntityType type;
  /**
   * Replaces Entity's fixed default package; unlike built-in entities, it stays null unless set.
   */
  private String packageName;
  /**
   * Replaces Entity's default metaclass name, which would otherwise be this class's internal type
   * "sdk_entity".
   */
  private String metaClassName;
  /**
   * When it is set, getFirstClassParentId ignores the stored parent id entirely.
   */
  private Supplier<Long> firstClassParentIdGetter;
  private String user;
  private String principal;
  private String owner;
  private String status;
  private String fileSystemPath;
  /**
   * The setters keep the caller's collection itself, so later changes to that collection show
   * here.
   */
  private Collection<String> inputs;
  private Collection<String> outputs;
  /**
   * Boxed so that an unset size, block size or replication count stays null rather than reading as
   * 0.
   */
  private Long size;
  private Long blockSize;
  private Long replicationCount;
  private String schemaName;
  private String dataType;
  private String jobId;
  private String queryText;
  /**
   * Boxed like the sizes, so null means the index was never set.
   */
  private Integer fieldIndex;
  private Instant started;
  private Instant ended;
  private CompressionType compressionType;
  private FileFormat fileFormat;

  @Override
  public EntityType getType() {
    return type;
  }

  public void setType(EntityType type) {
    this.type = type;
  }

  @Override
  @Field(SchemaField.PACKAGE_NAME)
  public String getPackageName() {
    return packageName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @Override
  @Field(SchemaField.META_CLASS_NAME)
  public String getMetaClassName() {
    return metaClassName;
  }

  public void setMetaClassName(String metaClassName) {
    this.metaClassName = metaClassName;
  }

  /**
   * The parent's id, from the getter when one is set: the parent may be created in the same run,
   * after this entity.
   */
  @Override
  public Long getFirstClassParentId() {
    // The supplier is asked on every read, not once, so each read gets whatever id the parent has
    // at that moment, null included.
    return firstClassParentIdGetter != null
        ? firstClassParentIdGetter.get() : super.getFirstClassParentId();
  }

  public void setFirstClassParentIdGetter(Supplier<Long> firstClassParentIdGetter) {
    this.firstClassParentIdGetter = firstClassParentIdGetter;
  }

  @Field(SchemaField.USER)
  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  @Field(SchemaField.PRINCIPAL)
  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  /**
   * Same OWNER schema field as ClusterInstance's owner.
   */
  @Field(SchemaField.OWNER)
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  @Field(SchemaField.STATUS)
  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Overrides Entity's version, which always returns null, and also stores the path under
   * FILE_SYSTEM_PATH.
   */
  @Override
  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  @Field(SchemaField.INPUTS)
  public Collection<String> getInputs() {
    return inputs;
  }

  public void setInputs(Collection<String> inputs) {
    this.inputs = inputs;
  }

  @Field(SchemaField.OUTPUTS)
  public Collection<String> getOutputs() {
    return outputs;
  }

  public void setOutputs(Collection<String> outputs) {
    this.outputs = outputs;
  }

  @Field(SchemaField.SIZE)
  public Long getSize() {
    return size;
  }

  public void setSize(Long size) {
    this.size = size;
  }

  @Field(SchemaField.BLOCK_SIZE)
  public Long getBlockSize() {
    return blockSize;
  }

  public void setBlockSize(Long blockSize) {
    this.blockSize = blockSize;
  }

  @Field(SchemaField.REPLICATION_COUNT)
  public Long getReplicationCount() {
    return replicationCount;
  }

  public void setReplicationCount(Long replicationCount) {
    this.replicationCount = replicationCount;
  }

  @Field(SchemaField.SCHEMA_NAME)
  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  @Field(SchemaField.DATA_TYPE)
  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  @Field(SchemaField.JOB_ID)
  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  @Field(SchemaField.QUERY_TEXT)
  public String getQueryText() {
    return queryText;
  }

  public void setQueryText(String queryText) {
    this.queryText = queryText;
  }

  @Field(SchemaField.FIELD_INDEX)
  public Integer getFieldIndex() {
    return fieldIndex;
  }

  public void setFieldIndex(Integer fieldIndex) {
    this.fieldIndex = fieldIndex;
  }

  @Field(SchemaField.STARTED)
  public Instant getStarted() {
    return started;
  }

  public void setStarted(Instant started) {
    this.started = started;
  }

  /**
   * Uses the same ENDED schema field as ClusterInstance's end time.
   */
  @Field(SchemaField.ENDED)
  public Instant getEnded() {
    return ended;
  }

  public void setEnded(Instant ended) {
    this.ended = ended;
  }

  /**
   * Limited to the five codecs of CompressionType; null when unset.
   */
  @Field(SchemaField.COMPRESSION_TYPE)
  public CompressionType getCompressionType() {
    return compressionType;
  }

  public void setCompressionType(CompressionType compressionType) {
    this.compressionType = compressionType;
  }

  @Field(SchemaField.FILE_FORMAT)
  public FileFormat getFileFormat() {
    return fileFormat;
  }

  public void setFileFormat(FileFormat fileFormat) {
    this.fileFormat = fileFormat;
  }
}
