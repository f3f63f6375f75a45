/*
 * Holds an HDFS dataset's path, file format, compression type and schema name as a plain entity
 * whose getters are tagged with the search schema fields they fill, while getType reports DATASET
 * whatever the field values.
 */
package com.wellerix.nav.hdfs.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.CompressionType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.FileFormat;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * A dataset kept in an HDFS directory: the directory's records, described by a schema. Its
 * identity comes from the directory's identity and its name (see DatasetIdGenerator).
 */
@Searchable(
  type = "hdfs_dataset",
  logicalName = "HdfsDataset",
  sourceTypes = SourceType.HDFS,
  entityTypes = EntityType.DATASET,
  displayName = "HDFS Dataset",
  description = "A dataset whose records are kept in an HDFS directory."
)
public class HdfsDataset extends Entity {

  /**
   * All four fields start as null and change only through their setters, which do no checks on the
   * values.
   */
  private String fileSystemPath;
  private FileFormat fileFormat;
  private CompressionType compressionType;
  private String schemaName;

  public HdfsDataset() {
  }

  /**
   * Hands identity, id and sourceId straight to Entity; the dataset fields stay null until set.
   */
  public HdfsDataset(String identity, Long id, Long sourceId) {
    super(identity, id, sourceId);
  }

  /**
   * Fixed to DATASET, matching the entityTypes declared in the Searchable annotation above.
   */
  @Override
  public EntityType getType() {
    return EntityType.DATASET;
  }

  /**
   * The path of the directory that holds the dataset.
   */
  @Override
  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  @Field(SchemaField.FILE_FORMAT)
  public FileFormat getFileFormat() {
    return fileFormat;
  }

  public void setFileFormat(FileFormat fileFormat) {
    this.fileFormat = fileFormat;
  }

  @Field(SchemaField.COMPRESSION_TYPE)
  public CompressionType getCompressionType() {
    return compressionType;
  }

  public void setCompressionType(CompressionType compressionType) {
    this.compressionType = compressionType;
  }

  /**
   * The schema's name is kept as a plain string; nothing here ties it to any schema object.
   */
  @Field(SchemaField.SCHEMA_NAME)
  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }
}
