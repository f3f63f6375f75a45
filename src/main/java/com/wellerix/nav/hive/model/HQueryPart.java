/*
 * Searchable model of one part of a Hive query: a SUB_OPERATION entity that records only its
 * position within the query, exposed as a search field.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * A Hive query part.
 * <p/>
 *
 */
@Searchable(
  type = "hv_query_part",
  logicalName = "HiveQueryPart",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.SUB_OPERATION,
  displayName = "Hive Query Part",
  description = "A component of a Hive query that maps specific input columns to output columns."
)
public class HQueryPart extends Entity {

  /**
   * The index is held as a Long for the search field even though it is always set from an int.
   */
  private Long index;

  public HQueryPart() {
  }

  public HQueryPart(String identity, Long id, Long resourceId) {
    super(identity, id, resourceId);
  }

  @Override
  public EntityType getType() {
    return EntityType.SUB_OPERATION;
  }

  /**
   * This widens the int part number, so part 3 is stored as 3L; there is no setter that takes a
   * Long.
   */
  public void setIndex(int index) {
    this.index = (long)index;
  }

  @Field(SchemaField.SUB_OPERATION_INDEX)
  public Long getIndex() {
    return index;
  }

}
