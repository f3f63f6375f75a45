/*
 * Keeps a column's database and table names alongside an HColumn made from its identity, id and
 * resource id, so callers can group columns by table.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.model.HColumn;

public class HColWrapper {
  String name;
  String tableName;
  String dbName;
  Long resourceId;
  String identity;
  // generated in the constructor
  HColumn hColumn;

  public HColWrapper(String name, String tableName, String dbName, String identity, long id, Long resourceId) {
    this.name = name;
    this.tableName = tableName;
    this.dbName = dbName;
    this.resourceId = resourceId;
    this.identity = identity;
    this.hColumn = new HColumn(identity, id, resourceId);
  }
}
