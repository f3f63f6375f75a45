package com.wellerix.nav.pig.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Operation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

/**
 * Pig Operation - a template for a Pig transformation.
 */
@SuppressWarnings("unused")
@Searchable(
    type = "pig_operation", sourceTypes = SourceType.PIG,
    entityTypes = EntityType.OPERATION,
    displayName = "Pig Operation",
    description = "A template for a Pig transformation."
)
public class PigOperation extends Operation {

  /**
   * Free-form string; PigConstants holds the upper-case names such as "FILTER" and "JOIN".
   */
  private String operationType;
  /**
   * PigRelation stores its script id under the same SchemaField.SCRIPT_ID, so operations and
   * relations from one script share that search field.
   */
  private String scriptId;

  public PigOperation() {
  }

  /**
   * Passes name and ids straight to Operation; type and script id stay null until set.
   */
  public PigOperation(String name, Long pluginId, Long sourceId) {
    super(name, pluginId, sourceId);
  }

  /**
   * Get the operation type (eg: filter, join).
   *
   * @return Operation type.
   */
  @Field(SchemaField.OPERATION_TYPE)
  public String getOperationType() {
    return operationType;
  }

  /**
   * Set the operation type.
   *
   * @param operationType Operation type.
   */
  public void setOperationType(String operationType) {
    this.operationType = operationType;
  }

  /**
   * Get scriptId of the operation.
   *
   * @return Script id.
   */
  @Field(SchemaField.SCRIPT_ID)
  public String getScriptId() {
    return scriptId;
  }

  /**
   * Set scriptId for operation.
   *
   * @param scriptId Script id.
   */
  public void setScriptId(String scriptId) {
    this.scriptId = scriptId;
  }

}
