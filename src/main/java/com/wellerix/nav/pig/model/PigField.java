/*
 * Models a Pig field as an entity that carries a data type and a position, and exposes both
 * through annotated getters.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * Pig field.
 */
@SuppressWarnings("unused")
@Searchable(
    type = "pig_field", sourceTypes = SourceType.PIG,
    entityTypes = EntityType.FIELD,
    displayName = "Pig Field",
    description = "A field for a relation in Pig; similar to a column in a Hive table."
)
public class PigField extends Entity {
  private String dataType;
  /**
   * Because index is a primitive int, a field that was never given an index reads as 0, the same
   * value as the first position.
   */
  private int index;

  /**
   * The no-argument form leaves the name and ids unset, while the three-argument form hands them
   * to Entity.
   */
  public PigField() {
  }

  public PigField(String name, Long pluginId, Long sourceId) {
    super(name, pluginId, sourceId);
  }

  /**
   * Always FIELD whatever the state, which matches the entityTypes value in the class annotation.
   */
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

  @Field(value = SchemaField.FIELD_INDEX, name = "INDEX")
  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

}
