/*
 * Searchable model of a Hive database: an entity of type DATABASE holding its file-system path and
 * a map of string parameters. Only the path is annotated as a search field; the parameters travel
 * with the entity but are not indexed.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import java.util.Map;

/**
 * A Hive database.
 * <p/>
 *
 */
@Searchable(
  type = "hv_database",
  logicalName = "HiveDatabase",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.DATABASE,
  displayName = "Hive Database",
  description = "A Hive database."
)
public class HDatabase extends Entity {

  private String fileSystemPath;
  /**
   * The setter keeps the caller's map itself, so later changes to that map show here.
   */
  private Map<String, String> params;

  public HDatabase() {
  }

  public HDatabase(String identity, Long id, Long resourceId) {
    super(identity, id, resourceId);
  }

  @Override
  public EntityType getType() {
    return EntityType.DATABASE;
  }

  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  /**
   * This getter has no field annotation, so the parameters are not exposed to search the way the
   * path is.
   */
  public Map<String, String> getParams() {
    return params;
  }

  public void setParams(Map<String, String> params) {
    this.params = params;
  }

}
