/*
 * Lineage graph node named by a dotted identifier, a table as "db.table" and a column as
 * "db.table.column". The constructor picks the table or column pattern by type and keeps one
 * Matcher over the id, which each name getter re-runs with matches(), so all callers of a Vertex
 * share that Matcher's state. Equality and hashing use only id and type.
 */
package com.wellerix.nav.pushextractor.model;

import com.google.common.base.Objects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vertex {

  public enum Type {
    TABLE,
    COLUMN
  }

  private final String vertexId;
  private final Type type;
  /**
   * The whole id must match: "sales.orders" splits into "sales" and "orders", ".orders" gives an
   * empty database name, and an id with no dot or with extra dots does not match.
   */
  public static final Pattern TABLE_PATTERN = Pattern.compile("([^\\.]*?)\\.([^\\.]+?)");
  public static final Pattern COLUMN_PATTERN = Pattern.compile("([^\\.]*?)\\.([^\\.]*?)\\.([^\\.]+?)");

  private final Matcher vertexIdMatcher;

  public Vertex(String vertexId, Type type) {
    switch (type) {
      case TABLE: vertexIdMatcher = TABLE_PATTERN.matcher(vertexId); break;
      case COLUMN: vertexIdMatcher = COLUMN_PATTERN.matcher(vertexId); break;
      default: throw new IllegalStateException("Unrecognized vertex type: " + type);
    }
    this.vertexId = vertexId;
    this.type = type;
  }

  public Vertex(com.wellerix.cdx.extractor.model.graph.Vertex vertex) {
    this(vertex.getVertexId(), Type.valueOf(vertex.getType().toString()));
  }

  public String getVertexId() {
    return vertexId;
  }

  public Type getType() {
    return type;
  }

  public String getDatabaseName() {
    // Returns null when the id does not fit the pattern for its type.
    if (!vertexIdMatcher.matches()) {
      return null;
    } else {
      return vertexIdMatcher.group(1);
    }
  }

  public String getTableName() {
    if (!vertexIdMatcher.matches()) {
      return null;
    } else {
      return vertexIdMatcher.group(2);
    }
  }

  public String getColumnName() {
    switch (type) {
      case TABLE: throw new IllegalStateException("A table vertex does not have a column");
      case COLUMN:
        // A column id that does not match, such as a bare "id", is returned whole as the column
        // name.
        if (!vertexIdMatcher.matches()) {
          return vertexId;
        } else {
          return vertexIdMatcher.group(3);
        }
      default: throw new IllegalStateException("Unrecognized vertex type: " + type);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Vertex that = (Vertex) o;
    return Objects.equal(vertexId, that.vertexId) &&
            Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(vertexId, type);
  }

  @Override
  public String toString() {
    return vertexId;
  }
}
