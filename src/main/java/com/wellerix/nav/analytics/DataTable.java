package com.wellerix.nav.analytics;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * A named table of columns, the result of an analytics query. A cursor table holds where a paged
 * read of the audit server stopped (it is sent back with the next query) rather than data.
 */
public class DataTable {

  private String name;
  private List<Column<?>> data;
  private boolean cursorTable;

  DataTable() {
  }

  @SuppressWarnings("unchecked")
  public DataTable(String name, List<? extends Column> data, boolean cursorTable) {
    this.name = name;
    this.data = (List<Column<?>>) data;
    this.cursorTable = cursorTable;
  }

  public String getName() {
    return name;
  }

  public List<Column<?>> getData() {
    return data;
  }

  public boolean isCursorTable() {
    return cursorTable;
  }

  /**
   * The number of rows: the length of the first column, 0 for a table without columns.
   */
  @JsonIgnore
  public int getNumRows() {
    return data == null || data.isEmpty() ? 0 : data.get(0).getData().size();
  }

  /**
   * The column of that name, null when there is none.
   */
  public Column<?> getColumn(String columnName) {
    for (Column<?> column : data) {
      if (columnName.equals(column.getName())) {
        return column;
      }
    }
    return null;
  }
}
