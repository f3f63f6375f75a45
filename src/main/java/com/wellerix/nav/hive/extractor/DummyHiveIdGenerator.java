/*
 * Builds readable, dot-separated Hive identities by nesting each name under its parent: "d." for
 * the database, ".t." for the table, then ".p." or ".c." for a partition or column. For example,
 * database sales, table orders and column id give "d.sales.t.orders.c.id". Source arguments are
 * ignored, so the same names under different sources give the same identity.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HTable;

public class DummyHiveIdGenerator extends HiveIdGenerator {

  @Override
  public String generateDbIdentity(Source source, String dbName) {
    return "d." + dbName;
  }

  @Override
  public String generateTableIdentity(String sourceId, String dbName, String tableName) {
    return "d." + dbName + ".t." + tableName;
  }

  public String generatePartitionIdentity(Source source, HDatabase hdb, HTable hTable,
      String name) {
    // Reads the original names from the model objects and builds the same string as the name-based
    // overload below when those names match.
    return "d." + hdb.getOriginalName() + ".t." + hTable.getOriginalName() + ".p." + name;
  }

  @Override
  public String generatePartitionIdentity(Source source, String hdbName, String hTableName,
      String name) {
    return "d." + hdbName + ".t." + hTableName + ".p." + name;
  }

  @Override
  public String generateColumnIdentity(String sourceId, String dbName, String tableName,
      String colName) {
    return "d." + dbName + ".t." + tableName + ".c." + colName;
  }
}
