package com.wellerix.nav.sqoop.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * SqoopSubOperation sub operations represent a mapping of source columns to
 * target columns.
 */
public abstract class SqoopSubOperation extends Entity {
  /**
   * Stays 0 until setFieldIndex is called.
   */
  private int fieldIndex;
  private Collection<String> inputs;

  public SqoopSubOperation() {

  }

  /**
   * Creates a sub operation with the given input columns.
   * @param identity The lineage hash code for this operation
   * @param id The Nav {@link Long} id of this sub operation
   * @param resourceId The resource id associated with this sub operation
   * @param inputs The inputs for the operation
   */
  public SqoopSubOperation(String identity, Long id, Long resourceId, Collection<String> inputs) {
    super(identity, id, resourceId);
    // Stored as given, with no copy and no null check; getInputs returns this same collection.
    this.inputs = inputs;
  }

  @Override
  public EntityType getType() {
    return EntityType.SUB_OPERATION;
  }


  @Field(SchemaField.INPUTS)
  public Collection<String> getInputs() {
    return inputs;
  }

  public void setInputs(Collection<String> inputs) {
    this.inputs = inputs;
  }

  /**
   * Creates an ArrayList on first use when inputs is null. Duplicates are kept in insertion order.
   * If inputs was set to an unmodifiable collection, add fails.
   */
  public void addDbColumn(String column) {
    if (inputs == null) {
      inputs = Lists.newArrayList();
    }
    inputs.add(column);
  }

  @Field(SchemaField.FIELD_INDEX)
  public int getFieldIndex() {
    return fieldIndex;
  }

  public void setFieldIndex(int fieldIndex) {
    this.fieldIndex = fieldIndex;
  }
}
