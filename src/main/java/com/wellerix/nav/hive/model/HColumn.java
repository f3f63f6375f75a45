/*
 * Searchable model of a Hive column: an entity of type FIELD that carries its data type and its
 * position. Both values are exposed through annotated getters as search fields.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * A Hive column.
 *
 */
@Searchable(
  type = "hv_column",
  logicalName = "HiveColumn",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.FIELD,
  displayName = "Hive Column",
  description = "A column in a Hive table."
)
public class HColumn extends Entity {

  private String dataType;
  /**
   * The position is boxed so it can be absent, and it is exposed to search under the name INDEX.
   */
  private Integer fieldIndex;

  /**
   * The no-argument constructor leaves identity, ids and both fields unset.
   */
  public HColumn() {
  }

  public HColumn(String identity, Long id, Long resourceId) {
    super(identity, id, resourceId);
  }

  @Override
  public EntityType getType() {
    return EntityType.FIELD;
  }

  @Field(SchemaField.DATA_TYPE)
  public String getDataType() {
    return dataType;
  }

  public void setDataType(String dataType) {
    this.dataType = dataType;
  }

  public void setFieldIndex(Integer fieldIndex) {
    this.fieldIndex = fieldIndex;
  }

  @Field(value = SchemaField.FIELD_INDEX, name = "INDEX")
  public Integer getFieldIndex() {
    return fieldIndex;
  }
}
