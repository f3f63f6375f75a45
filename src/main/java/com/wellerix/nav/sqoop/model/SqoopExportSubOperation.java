package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.sqoop.extractor.ColumnInfo;

/**
 * SqoopSubOperation sub operations represent a mapping of source columns to
 * target columns.
 */
@Searchable(
    type = "sq_export_sub_oper",
    sourceTypes = SourceType.SQOOP,
    entityTypes = EntityType.SUB_OPERATION,
    displayName = "Sqoop Export Sub-operation",
    description = "Sqoop export component that connects specific columns."
)
public class SqoopExportSubOperation extends SqoopSubOperation {
  public SqoopExportSubOperation() {
  }

  /**
   * Builds the sub operation from the source columns of the given column info.
   * @param identity The lineage hash code of this sub operation
   * @param id The Nav {@link Long} id of this sub operation
   * @param resourceId The resource id associated with this sub operation
   * @param columnInfo The column info object of mapping columns
   */
  public SqoopExportSubOperation(String identity, Long id, Long resourceId,
      ColumnInfo columnInfo) {
    // Whatever collection getSourceColumns returns is stored without a copy, so later addDbColumn
    // calls write into that same collection. A null columnInfo throws here, before any entity
    // state is set.
    super(identity, id, resourceId, columnInfo.getSourceColumns());
  }
}
