/*
 * Fluent builder that collects a column's name, table, database, identity, numeric id and resource
 * id, then produces an HColWrapper from them.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.base.Preconditions;

public class ColBuilder {
  String name;
  String tableName;
  String dbName;
  String identity;
  long id;
  Long resourceId;

  private ColBuilder() {
  }

  public static ColBuilder builder() {
    return new ColBuilder();
  }

  public ColBuilder setName(String name) {
    this.name = name;
    return this;
  }

  public ColBuilder setTableName(String tableName) {
    this.tableName = tableName;
    return this;
  }

  public ColBuilder setDbName(String dbName) {
    this.dbName = dbName;
    return this;
  }

  public ColBuilder setResourceId(Long resourceId) {
    this.resourceId = resourceId;
    return this;
  }

  public ColBuilder setIdentity(String identity) {
    this.identity = identity;
    return this;
  }

  public ColBuilder setId(long id) {
    this.id = id;
    return this;
  }

  public HColWrapper build() {
    // resourceId is a boxed Long that starts as null, so build throws a NullPointerException
    // unless setResourceId was given a non-null value; the primitive id defaults to 0.
    Preconditions.checkNotNull(resourceId);
    return new HColWrapper(name, tableName, dbName, identity, id, resourceId);
  }
}
