package com.wellerix.nav.hdfs.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * A field of an HDFS dataset's schema; a field of a nested record has that record's field as its
 * parent path, under the dataset's name.
 */
@Searchable(
  type = "hdfs_dataset_field",
  logicalName = "HdfsDatasetField",
  sourceTypes = SourceType.HDFS,
  entityTypes = EntityType.FIELD,
  displayName = "HDFS Dataset Field",
  description = "A field of an HDFS dataset."
)
public class HdfsDatasetField extends Entity {

  private String dataType;
  private Integer fieldIndex;

  public HdfsDatasetField() {
  }

  public HdfsDatasetField(String identity, Long id, Long sourceId) {
    super(identity, id, sourceId);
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

  /**
   * The field's position in its record, from 0.
   */
  @Field(value = SchemaField.FIELD_INDEX, name = "INDEX")
  public Integer getFieldIndex() {
    return fieldIndex;
  }

  public void setFieldIndex(Integer fieldIndex) {
    this.fieldIndex = fieldIndex;
  }
}
