/*
 * Assembles Hive metastore Partition objects through chained setters: builder() starts an empty
 * instance, each setter stores its argument and returns the same builder, and build() passes all
 * stored fields to the Partition constructor. Setters may be called in any order, and calling one
 * again overwrites its earlier value.
 */
package com.wellerix.nav.hive.extractor;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

public class PartitionBuilder {
  private int lastAccessTime;
  private int creationTime;
  private StorageDescriptor sd;
  private List<String> values;
  private Map<String, String> parameters;
  private String dbName;
  private String tableName;

  private PartitionBuilder() {

  }

  public static PartitionBuilder builder() {
    return new PartitionBuilder();
  }

  /**
   * Fields never set reach the constructor as null, or 0 for the two time fields. The builder
   * keeps the list, map and descriptor references it was given without copying them, so repeated
   * build() calls pass the same objects.
   */
  public Partition build() {
    return new Partition(values, dbName, tableName, creationTime,
        lastAccessTime, sd, parameters);
  }

  public PartitionBuilder lastAccessTime(int lastAccessTime) {
    this.lastAccessTime = lastAccessTime;
    return this;
  }

  public PartitionBuilder creationTime(int creationTime) {
    this.creationTime = creationTime;
    return this;
  }

  public PartitionBuilder storageDescriptor(StorageDescriptor sd) {
    this.sd = sd;
    return this;
  }

  public PartitionBuilder values(List<String> values) {
    this.values = values;
    return this;
  }

  public PartitionBuilder parameters(Map<String, String> parameters) {
    this.parameters = parameters;
    return this;
  }

  public PartitionBuilder databaseName(String dbName) {
    this.dbName = dbName;
    return this;
  }

  public PartitionBuilder tableName(String tableName) {
    this.tableName = tableName;
    return this;
  }
}
