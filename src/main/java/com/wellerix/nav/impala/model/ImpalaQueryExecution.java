/*
 * Models one run of an Impala query as a searchable operation execution that also records the
 * Impala version reported for the run.
 */
package com.wellerix.nav.impala.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * One run of an Impala query, with the Impala version that ran it.
 */
@Searchable(
  type = "impala_query_exec",
  logicalName = "ImpalaQueryExecution",
  sourceTypes = SourceType.IMPALA,
  entityTypes = EntityType.OPERATION_EXECUTION,
  displayName = "Impala Query Execution",
  description = "A particular execution of an Impala query."
)
public class ImpalaQueryExecution extends OperationExecution {

  private String version;

  public ImpalaQueryExecution() {
  }

  /**
   * The start instant and principal go to OperationExecution; the version stays null until
   * setVersion is called.
   */
  public ImpalaQueryExecution(String identity, long id, Long sourceId, Instant started,
      String principal) {
    super(identity, id, sourceId, started, principal);
  }

  /**
   * Indexed as the Impala version field; reads null when never set.
   */
  @Field(SchemaField.IMPALA_VERSION)
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }
}
