package com.wellerix.nav.hive.queryparser;

import java.util.Collection;
import java.util.Set;

/**
 * A column seen by the query parser: a column of a metastore table, a column of a sub-query or
 * lateral view alias, or a column the query generates. Columns that stand for others carry the
 * table columns (or, for e.g. count(*), the tables) they are computed from.
 */
public class Column {

  private final Table table;
  private final String name;
  private final boolean partitionColumn;
  private final boolean generatedColumn;
  private final Collection<Column> providerColumns;
  private final Set<Table> providerTables;

  public Column(Table table, String name) {
    this(table, name, false);
  }

  /**
   * @param partitionColumn true for a partition column of the table
   */
  public Column(Table table, String name, boolean partitionColumn) {
    this.table = table;
    this.name = name;
    this.partitionColumn = partitionColumn;
    this.generatedColumn = false;
    this.providerColumns = null;
    this.providerTables = null;
  }

  /**
   * A column computed by the query; empty provider collections are kept as null.
   */
  Column(Table table, String name, Collection<Column> providerColumns,
      Set<Table> providerTables, boolean generatedColumn) {
    this.table = table;
    this.name = name;
    this.partitionColumn = false;
    this.generatedColumn = generatedColumn;
    this.providerColumns =
        providerColumns == null || providerColumns.isEmpty() ? null : providerColumns;
    this.providerTables =
        providerTables == null || providerTables.isEmpty() ? null : providerTables;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the owning table, null for a column the query generates
   */
  public Table getTable() {
    return table;
  }

  boolean isPartitionColumn() {
    return partitionColumn;
  }

  public boolean isGeneratedColumn() {
    return generatedColumn;
  }

  /**
   * @return the table columns this column is computed from, or null
   */
  public Collection<Column> getProviderColumns() {
    return providerColumns;
  }

  /**
   * @return the whole tables this column is computed from (e.g. count(*)), or null
   */
  public Set<Table> getProviderTables() {
    return providerTables;
  }

  @Override
  public String toString() {
    return table == null ? name : table + "." + name;
  }
}
