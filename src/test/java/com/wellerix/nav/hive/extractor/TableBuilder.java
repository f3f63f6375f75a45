/*
 * Test helper that assembles Hive metastore Table objects with chained setters: builder() returns
 * an empty instance, each setter stores a value and returns the same builder, and build() passes
 * every stored field to the Table constructor. Fields left unset go in as null or 0. Both
 * setParameters overloads replace the parameter map, so whichever runs last wins.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.Assert;

public class TableBuilder {

  String tableName;
  String dbName;
  String owner;
  int createTime;
  int lastAccessTime;
  int retention;
  StorageDescriptor sd;
  List<FieldSchema> partitionKeys;
  String viewOriginalText;
  String viewExpandedText;
  String tableType;
  Map<String, String> parameters;

  private TableBuilder() {
  }

  public static TableBuilder builder() {
    return new TableBuilder();
  }

  public TableBuilder setTableName(String tableName) {
    this.tableName = tableName;
    return this;
  }

  /**
   * Arguments follow the Table constructor's order, where parameters comes before the two view
   * texts, unlike the field declaration order.
   */
  public Table build() {
    return new Table(tableName, dbName, owner, createTime, lastAccessTime,
        retention, sd, partitionKeys, parameters, viewOriginalText,
        viewExpandedText, tableType);
  }

  public TableBuilder setDbName(String dbName) {
    this.dbName = dbName;
    return this;
  }

  public TableBuilder setOwner(String owner) {
    this.owner = owner;
    return this;
  }

  public TableBuilder setCreateTime(int createTime) {
    this.createTime = createTime;
    return this;
  }

  public TableBuilder setLastAccessTimee(int lastAccessTime) {
    this.lastAccessTime = lastAccessTime;
    return this;
  }

  public TableBuilder setRetention(int retention) {
    this.retention = retention;
    return this;
  }

  public TableBuilder setStorageDescriptor(StorageDescriptor sd) {
    this.sd = sd;
    return this;
  }

  public TableBuilder setPartitionKeys(List<FieldSchema> partitionKeys) {
    this.partitionKeys = partitionKeys;
    return this;
  }

  public TableBuilder setViewOriginalText(String viewOriginalText) {
    this.viewOriginalText = viewOriginalText;
    return this;
  }

  public TableBuilder setViewExpandedText(String viewExpandedText) {
    this.viewExpandedText = viewExpandedText;
    return this;
  }

  public TableBuilder setTableType(String tableType) {
    this.tableType = tableType;
    return this;
  }

  /**
   * Pairs keys and values by index into a fresh HashMap. If either list is null, the call changes
   * nothing and any earlier parameters stay.
   */
  public TableBuilder setParameters(List<String> keys, List<String> values) {
    if (keys == null || values == null) {
      return this;
    }
    // Lists of different lengths fail the test with a JUnit assertion error before any map is
    // built.
    Assert.assertEquals(keys.size(), values.size());
    Map<String, String> params = Maps.newHashMap();
    for (int i = 0; i < values.size(); i++) {
      // A repeated key keeps its last value: keys [a, a] with values [1, 2] give {a=2}.
      params.put(keys.get(i), values.get(i));
    }
    this.parameters = params;
    return this;
  }

  /**
   * Stores the caller's map itself, so changes made to it before build() show up in the built
   * table.
   */
  public TableBuilder setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
    return this;
  }
}
