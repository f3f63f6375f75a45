package com.wellerix.nav.analytics;

import java.util.List;

/**
 * One named column of a {@link DataTable}; row i of the table is element i of every column.
 */
public class Column<T> {

  private String name;
  private List<T> data;

  Column() {
  }

  public Column(String name, List<T> data) {
    this.name = name;
    this.data = data;
  }

  public String getName() {
    return name;
  }

  public List<T> getData() {
    return data;
  }
}
