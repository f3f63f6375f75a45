/*
 * Holds one custom entity parsed from JSON by Jackson, which writes straight into the annotated
 * private fields, since most of them have only getters. Any JSON key that matches no declared
 * property goes through setUnknownProperty into a string map. The tag and property change sets
 * start out empty, so an entity posted without them still yields non-null change sets, while the
 * other reference-typed fields stay null when their key is absent. customProperties has the
 * namespace -> name -> value shape that CustomPropertyValidator.validate checks and converts.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.model.CompressionType;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.FileFormat;
import com.wellerix.nav.core.model.SourceType;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Instant;

/**
 * One custom (SDK or plug-in) entity as posted in JSON. Keys that name no attribute here are kept
 * as user-defined properties (string values).
 */
public class CustomEntityAttrs {
  /**
   * One of four fields with a setter (with type, sourceType and sourceId), so code can fill them
   * after parsing; the rest are set only from the JSON.
   */
  @JsonProperty private String identity;
  @JsonProperty private String name;
  @JsonProperty private String originalName;
  @JsonProperty private String description;
  @JsonProperty private String originalDescription;
  @JsonProperty private EntityType type;
  @JsonProperty private SourceType sourceType;
  @JsonProperty private Long sourceId;
  @JsonProperty private String packageName;
  @JsonProperty private String metaClassName;
  @JsonProperty private String firstClassParentId;
  @JsonProperty private String parentPath;
  @JsonProperty private String fileSystemPath;
  @JsonProperty private String dbName;
  @JsonProperty private String tableName;
  @JsonProperty private String colName;
  @JsonProperty private String queryText;
  @JsonProperty private String jobName;
  @JsonProperty private String jobId;
  @JsonProperty private String scriptId;
  @JsonProperty private String logicalPlanHash;
  /**
   * Primitive, so a missing "deleted" key reads as false.
   */
  @JsonProperty private boolean deleted;
  /**
   * A wrapper type, so a missing key is null rather than zero.
   */
  @JsonProperty private Long deleteTime;
  @JsonProperty private String owner;
  @JsonProperty private String user;
  @JsonProperty private String principal;
  @JsonProperty private String status;
  @JsonProperty private Instant started;
  @JsonProperty private Instant ended;
  /**
   * Unlike tags and properties these have no default and are null when the key is missing.
   */
  @JsonProperty private Collection<String> inputs;
  @JsonProperty private Collection<String> outputs;
  @JsonProperty private Long size;
  @JsonProperty private Long blockSize;
  @JsonProperty private Long replicationCount;
  @JsonProperty private String schemaName;
  @JsonProperty private String dataType;
  /**
   * Integer rather than int, so an absent index (null) differs from index 0.
   */
  @JsonProperty private Integer fieldIndex;
  @JsonProperty private CompressionType compressionType;
  @JsonProperty private FileFormat fileFormat;
  /**
   * The default keeps getTags non-null when the JSON has no "tags" key.
   */
  @JsonProperty private TagChangeSet tags = new TagChangeSet();
  /**
   * Same default as tags, for the user-defined property edits.
   */
  @JsonProperty private UDPChangeSet properties = new UDPChangeSet();
  /**
   * Null when the key is missing; nothing here checks or converts its values.
   */
  @JsonProperty private Map<String, Map<String, Object>> customProperties;
  /**
   * Not annotated and never replaced, only filled by setUnknownProperty.
   */
  private final Map<String, String> unknownProperties = Maps.newHashMap();

  @JsonAnySetter
  public void setUnknownProperty(String key, Object value) {
    // Values are stored as their toString: a number 5 becomes "5", a JSON object bound as a map
    // becomes text like "{a=1}", and null stays null with the key kept. A repeated key replaces
    // the earlier value.
    unknownProperties.put(key, value == null ? null : value.toString());
  }

  public Map<String, String> getUnknownProperties() {
    // Returns the live map, so a caller's changes show up in this object.
    return unknownProperties;
  }

  public String getIdentity() {
    return identity;
  }

  public void setIdentity(String identity) {
    this.identity = identity;
  }

  public String getName() {
    return name;
  }

  public String getOriginalName() {
    return originalName;
  }

  public String getDescription() {
    return description;
  }

  public String getOriginalDescription() {
    return originalDescription;
  }

  public EntityType getType() {
    return type;
  }

  public void setType(EntityType type) {
    this.type = type;
  }

  public SourceType getSourceType() {
    return sourceType;
  }

  public void setSourceType(SourceType sourceType) {
    this.sourceType = sourceType;
  }

  public Long getSourceId() {
    return sourceId;
  }

  public void setSourceId(Long sourceId) {
    this.sourceId = sourceId;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getMetaClassName() {
    return metaClassName;
  }

  public String getFirstClassParentId() {
    return firstClassParentId;
  }

  public String getParentPath() {
    return parentPath;
  }

  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public String getDbName() {
    return dbName;
  }

  public String getTableName() {
    return tableName;
  }

  public String getColName() {
    return colName;
  }

  public String getQueryText() {
    return queryText;
  }

  public String getJobName() {
    return jobName;
  }

  public String getJobId() {
    return jobId;
  }

  public String getScriptId() {
    return scriptId;
  }

  public String getLogicalPlanHash() {
    return logicalPlanHash;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public Long getDeleteTime() {
    return deleteTime;
  }

  public String getOwner() {
    return owner;
  }

  public String getUser() {
    return user;
  }

  public String getPrincipal() {
    return principal;
  }

  public String getStatus() {
    return status;
  }

  public Instant getStarted() {
    return started;
  }

  public Instant getEnded() {
    return ended;
  }

  public Collection<String> getInputs() {
    return inputs;
  }

  public Collection<String> getOutputs() {
    return outputs;
  }

  public Long getSize() {
    return size;
  }

  public Long getBlockSize() {
    return blockSize;
  }

  public Long getReplicationCount() {
    return replicationCount;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public String getDataType() {
    return dataType;
  }

  public Integer getFieldIndex() {
    return fieldIndex;
  }

  public CompressionType getCompressionType() {
    return compressionType;
  }

  public FileFormat getFileFormat() {
    return fileFormat;
  }

  public TagChangeSet getTags() {
    return tags;
  }

  public UDPChangeSet getProperties() {
    return properties;
  }

  public Map<String, Map<String, Object>> getCustomProperties() {
    return customProperties;
  }
}
