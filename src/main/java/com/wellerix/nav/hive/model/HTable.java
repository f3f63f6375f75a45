/*
 * Searchable model of a Hive table: a named column set fixed to type TABLE. It adds storage
 * details (path, input and output formats, compression), the column lists that drive partitioning,
 * clustering and sorting, the serde name, library and properties, and the owner. Every getter is
 * annotated as a search field except the serde properties map. The setters store what they are
 * given, with no copying and no checks.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import java.util.List;
import java.util.Map;

/**
 * A Hive table.
 * <p/>
 *
 */
@Searchable(
  type = "hv_table",
  logicalName = "HiveTable",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.TABLE,
  displayName = "Hive Table",
  description = "A Hive table."
)
public class HTable extends NamedColumnSet {

  private String fileSystemPath;
  private String inputFormat;
  private String outputFormat;
  /**
   * The Boolean is boxed, so null means the compression state was not recorded, which is distinct
   * from false.
   */
  private Boolean isCompressed;
  /**
   * These are the names of the partitioning columns; each partition entity holds its own values
   * for them.
   */
  private List<String> partColNames;
  private List<String> clusteredByColNames;
  private List<String> sortByColNames;
  private String serdeName;
  private String serdeLibName;
  private Map<String, String> serdeProps;
  private String owner;

  /**
   * The no-argument constructor leaves the type null until setType is called on the base class.
   */
  public HTable() {
  }

  public HTable(String identity, Long id, Long resourceId) {
    // This passes TABLE as the type, which the base class then returns from getType.
    super(identity, id, resourceId, EntityType.TABLE);
  }

  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  @Field(SchemaField.INPUT_FORMAT)
  public String getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(String inputFormat) {
    this.inputFormat = inputFormat;
  }

  @Field(SchemaField.OUTPUT_FORMAT)
  public String getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(String outputFormat) {
    this.outputFormat = outputFormat;
  }

  /**
   * This returns the boxed value, so callers must check for null before unboxing it.
   */
  @Field(SchemaField.COMPRESSED)
  public Boolean isCompressed() {
    return isCompressed;
  }

  public void setCompressed(Boolean isCompressed) {
    this.isCompressed = isCompressed;
  }

  @Field(SchemaField.PARTITION_COL_NAMES)
  public List<String> getPartColNames() {
    return partColNames;
  }

  public void setPartColNames(List<String> partColNames) {
    this.partColNames = partColNames;
  }

  @Field(SchemaField.CLUSTERED_BY_COL_NAMES)
  public List<String> getClusteredByColNames() {
    return clusteredByColNames;
  }

  public void setClusteredByColNames(List<String> clusteredByColNames) {
    this.clusteredByColNames = clusteredByColNames;
  }

  @Field(SchemaField.SORT_BY_COL_NAMES)
  public List<String> getSortByColNames() {
    return sortByColNames;
  }

  public void setSortByColNames(List<String> sortByColNames) {
    this.sortByColNames = sortByColNames;
  }

  @Field(SchemaField.SER_DE_NAME)
  public String getSerdeName() {
    return serdeName;
  }

  public void setSerdeName(String serdeName) {
    this.serdeName = serdeName;
  }

  @Field(SchemaField.SER_DE_LIB_NAME)
  public String getSerdeLibName() {
    return serdeLibName;
  }

  public void setSerdeLibName(String serdeLibName) {
    this.serdeLibName = serdeLibName;
  }

  /**
   * This getter has no field annotation, so the serde properties are carried on the entity but are
   * not searchable.
   */
  public Map<String, String> getSerdeProps() {
    return serdeProps;
  }

  public void setSerdeProps(Map<String, String> serdeProps) {
    this.serdeProps = serdeProps;
  }

  @Field(SchemaField.OWNER)
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

}
