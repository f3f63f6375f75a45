/*
 * Models a Sqoop export into a JDBC table: it stores the target table name, read as the DB_TABLE
 * search field, next to the connection fields from SqoopOperation, under the label "Table Export".
 */
package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.sqoop.extractor.SqoopJobContext;

/**
 * Represents a Sqoop Job which exports to a JDBC table.
 */
@Searchable(
    type = "sq_tbl_export",
    sourceTypes = SourceType.SQOOP,
    entityTypes = EntityType.OPERATION,
    displayName = "Sqoop Table Export",
    description = "A Sqoop table export operation template."
)
public class SqoopTableExportOperation extends SqoopOperation {
  private String dbTable;

  public SqoopTableExportOperation() {
  }

  public SqoopTableExportOperation(String identity, Long id, Long resourceId, String dbTable) {
    super(identity, id, resourceId, "Table Export");
    // Quotes are stripped with SqoopJobContext.removeQuotes only in this constructor; setDbTable
    // stores its argument as given, so a name set there keeps any quotes.
    this.dbTable = SqoopJobContext.removeQuotes(dbTable);
  }

  @Field(SchemaField.DB_TABLE)
  public String getDbTable() {
    return dbTable;
  }

  public void setDbTable(String dbTable) {
    this.dbTable = dbTable;
  }
}
