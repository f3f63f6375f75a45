/*
 * Models a Pig relation as a table-like entity that holds a file system path and the id of the
 * script it belongs to.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

@SuppressWarnings("unused")
@Searchable(
    type = "pig_relation", sourceTypes = SourceType.PIG,
    entityTypes = EntityType.TABLE,
    displayName = "Pig Relation",
    description = "A Pig relation; similar to a Hive table."
)
public class PigRelation extends Entity {
  /**
   * Both fields stay null until their setters are called, because neither constructor fills them.
   */
  private String fileSystemPath;
  private String scriptId;

  public PigRelation() {
  }

  public PigRelation(String name, Long pluginId, Long sourceId) {
    super(name, pluginId, sourceId);
  }

  @Field(SchemaField.FILE_SYSTEM_PATH)
  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public void setFileSystemPath(String fileSystemPath) {
    this.fileSystemPath = fileSystemPath;
  }

  /**
   * Always TABLE, which lines up with the entityTypes value in the class annotation, so a relation
   * is classed as a table.
   */
  public EntityType getType() {
    return EntityType.TABLE;
  }

  /**
   * Uses the same schema field as PigOperation.getScriptId, so relations and operations share one
   * script key.
   */
  @Field(SchemaField.SCRIPT_ID)
  public String getScriptId() {
    return scriptId;
  }

  public void setScriptId(String scriptId) {
    this.scriptId = scriptId;
  }

}
