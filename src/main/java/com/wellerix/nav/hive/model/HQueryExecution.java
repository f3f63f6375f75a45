/*
 * Searchable model of one run of a Hive query: an operation execution that adds the engine type
 * the run used. The start time and principal are held by its base class.
 */
package com.wellerix.nav.hive.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extractors.model.EngineType;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * A Hive query execution.
 * <p/>
 *
 */
@Searchable(
  type = "hv_query_exec",
  logicalName = "HiveQueryExecution",
  sourceTypes = SourceType.HIVE,
  entityTypes = EntityType.OPERATION_EXECUTION,
  displayName = "Hive Query Execution",
  description = "A particular execution of a Hive query."
)
public class HQueryExecution extends OperationExecution {

  /**
   * This is exposed to search as ENGINE_TYPE and is null when the entity is built with the
   * no-argument constructor.
   */
  private EngineType engineType;

  public HQueryExecution() {
  }

  /**
   * The start time and principal are passed to the base class; only the engine type is kept here.
   */
  public HQueryExecution(String identity, Long id, Long resourceId, Instant started,
                         String principal, EngineType engineType) {
    super(identity, id, resourceId, started, principal);
    this.engineType = engineType ;
  }

  @Field(SchemaField.ENGINE_TYPE)
  public EngineType getEngineType() {
    return engineType;
  }

  public void setEngineType(EngineType engineType) {
    this.engineType = engineType;
  }
}
