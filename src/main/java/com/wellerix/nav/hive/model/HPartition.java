/*
 * Searchable model of a Hive partition: an entity of type PARTITION with its created and
 * last-accessed times, file-system path, parameters and the values of its partitioning columns.
 * The two times are exposed to search as date fields and the column values under the name
 * COL_VALUES. The parameters map has no field annotation.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * A Hive partition.
 * <p/>
 *
 */
@Searchable(
  type = "hv_partition",
  logicalName = "HivePartition",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.PARTITION,
  displayName = "Hive Partition",
  description = "A partition in a Hive table."
)
public class HPartition extends Entity {

  private Instant created;
  private Instant lastAccessed;
  private String fileSystemPath;
  private Map<String, String> params;
  /**
   * These are the values of the partitioning columns for this partition; the owning table holds
   * the column names in its partColNames.
   */
  private List<String> colValues;

  public HPartition() {
  }

  public HPartition(String identity, Long id, Long resourceId) {
    super(identity, id, resourceId);
  }

  @Override
  public EntityType getType() {
    return EntityType.PARTITION;
  }

  /**
   * This is a Joda Instant declared to search as a date field; it is null until setCreated is
   * called.
   */
  @Field(value = SchemaField.CREATED, type = "date")
  public Instant getCreated() {
    return created;
  }

  public void setCreated(Instant created) {
    this.created = created;
  }

  @Field(value = SchemaField.LAST_ACCESSED, type = "date")
  public Instant getLastAccessed() {
    return lastAccessed;
  }

  public void setLastAccessed(Instant lastAccessed) {
    this.lastAccessed = lastAccessed;
  }

  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  /**
   * The parameters are carried on the entity, but this getter is not annotated, so they are not a
   * search field.
   */
  public Map<String, String> getParams() {
    return params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

  /**
   * The column values are published under the short name COL_VALUES rather than the default field
   * name.
   */
  @Field(value = SchemaField.PARTITION_COL_VALUES, name = "COL_VALUES")
  public List<String> getColValues() {
    return colValues;
  }

  public void setColValues(List<String> colValues) {
    this.colValues = colValues;
  }
}
