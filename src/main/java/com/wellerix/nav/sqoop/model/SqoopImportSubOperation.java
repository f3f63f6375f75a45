package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.sqoop.extractor.ColumnInfo;

/**
 * SqoopSubOperation sub operations represent a mapping of source columns to
 * target columns.
 */
@Searchable(
    type = "sq_import_sub_oper",
    sourceTypes = SourceType.SQOOP,
    entityTypes = EntityType.SUB_OPERATION,
    displayName = "Sqoop Import Sub-operation",
    description = "Sqoop import component that connects specific columns."
)
public class SqoopImportSubOperation extends SqoopSubOperation {
  private String dbColumnExpression;

  public SqoopImportSubOperation() {
  }

  /**
   * Builds the sub operation from the source columns of the given column info
   * and keeps its expression as the db column expression.
   * @param identity The lineage hash code of this sub operation
   * @param id The Nav {@link Long} id of this sub operation
   * @param resourceId The resource id associated with this sub operation
   * @param column The column info object of mapping columns
   */
  public SqoopImportSubOperation(String identity, Long id, Long resourceId,
      ColumnInfo column) {
    // Only the source columns become inputs, stored without a copy. A null column throws here,
    // before any state is set.
    super(identity, id, resourceId, column.getSourceColumns());
    // Import sub operations also keep the column's expression; export sub operations drop it.
    this.dbColumnExpression = column.getExpression();
  }

  /**
   * Indexed under DB_COLUMN_EXPRESSION; it is null when the no-arg constructor is used and the
   * setter is never called.
   */
  @Field(SchemaField.DB_COLUMN_EXPRESSION)
  public String getDbColumnExpression() {
    return this.dbColumnExpression;
  }

  public void setDbColumnExpression(String expression) {
    this.dbColumnExpression = expression;
  }
}
