/*
 * Models one part of an Impala query as a searchable sub-operation entity that carries its
 * position within the query.
 */
package com.wellerix.nav.impala.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * One part of an Impala query: the flow from some input columns to an output column.
 */
@Searchable(
  type = "impala_query_part",
  logicalName = "ImpalaQueryPart",
  sourceTypes = SourceType.IMPALA,
  entityTypes = EntityType.SUB_OPERATION,
  displayName = "Impala Query Part",
  description = "A component of an Impala query that maps specific input columns to output columns."
)
public class ImpalaQueryPart extends Entity {

  /**
   * Boxed, so an index that was never set reads as null; setIndex widens an int into it.
   */
  private Long index;

  public ImpalaQueryPart() {
  }

  public ImpalaQueryPart(String identity, long id, Long sourceId) {
    super(identity, id, sourceId);
  }

  /**
   * Fixed to SUB_OPERATION, matching the entityTypes declared in the annotation.
   */
  @Override
  public EntityType getType() {
    return EntityType.SUB_OPERATION;
  }

  @Field(SchemaField.SUB_OPERATION_INDEX)
  public Long getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = (long) index;
  }
}
