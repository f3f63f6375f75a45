package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;

/**
 * A table seen by the query parser. For a target table the parser also records, per select item
 * written into it, the columns the item depends on, and the columns the rows were filtered on.
 */
public class Table {

  private final String dbName;
  private final String name;
  private final List<Column> columns = Lists.newArrayList();
  private final List<Collection<Column>> projectionDeps = Lists.newArrayList();
  private final Collection<Column> predicateDeps = Sets.newLinkedHashSet();

  public Table(String dbName, String name) {
    this.dbName = dbName;
    this.name = name;
  }

  public String getDbName() {
    return dbName;
  }

  /**
   * @return the table name in upper case
   */
  public String getName() {
    return name.toUpperCase();
  }

  /**
   * @return "DB.TABLE" in upper case
   */
  public String getFQName() {
    return (dbName + "." + name).toUpperCase();
  }

  /**
   * Data columns are added before partition columns.
   */
  public void addColumn(Column column) {
    columns.add(column);
  }

  List<Column> getColumns() {
    return columns;
  }

  public Collection<Column> getNonPartCols() {
    List<Column> cols = Lists.newArrayList();
    for (Column c : columns) {
      if (!c.isPartitionColumn()) {
        cols.add(c);
      }
    }
    return cols;
  }

  /**
   * @return one collection per select item written into this table, in select order
   */
  public List<Collection<Column>> getProjectionDeps() {
    return projectionDeps;
  }

  public Collection<Column> getPredicateDeps() {
    return predicateDeps;
  }

  @Override
  public String toString() {
    return dbName + "." + name;
  }
}
