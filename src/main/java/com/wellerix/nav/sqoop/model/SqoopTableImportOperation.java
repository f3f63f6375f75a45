/*
 * Models a Sqoop import from a JDBC table, holding the source table name and an optional WHERE
 * filter as the DB_TABLE and DB_WHERE search fields, with "Table Import" as its operation label.
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.sqoop.extractor.SqoopJobContext;

/**
 * Represents a Sqoop Job which imports a JDBC table.
 */
@Searchable(
    type = "sq_tbl_import",
    sourceTypes = SourceType.SQOOP,
    entityTypes = EntityType.OPERATION,
    displayName = "Sqoop Table Import",
    description = "A Sqoop table import operation template."
)
public class SqoopTableImportOperation extends SqoopOperation {
  private String dbTable;
  /**
   * No constructor sets the filter; it stays null until setDbWhere is called.
   */
  private String dbWhere;

  public SqoopTableImportOperation() {

  }

  public SqoopTableImportOperation(String identity, Long id, Long resourceId, String dbTable) {
    super(identity, id, resourceId, "Table Import");
    // Quotes are stripped with SqoopJobContext.removeQuotes only here; setDbTable keeps its
    // argument as given, quotes included.
    this.dbTable = SqoopJobContext.removeQuotes(dbTable);
  }

  @Field(SchemaField.DB_TABLE)
  public String getDbTable() {
    return dbTable;
  }

  public void setDbTable(String dbTable) {
    this.dbTable = dbTable;
  }

  @Field(SchemaField.DB_WHERE)
  public String getDbWhere() {
    return dbWhere;
  }

  public void setDbWhere(String dbWhere) {
    this.dbWhere = dbWhere;
  }
}
