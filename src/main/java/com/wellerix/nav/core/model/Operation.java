package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.search.SchemaField;

import java.util.Collection;

/**
 * An operation template (a query, a job, a workflow, ...) that can run many times; each run is an
 * {@link OperationExecution}.
 */
public abstract class Operation extends Entity {

  private Collection<Long> wfIds;

  protected Operation() {
  }

  protected Operation(String identity, Long id, Long sourceId) {
    super(identity, id, sourceId);
  }

  @Override
  public EntityType getType() {
    return EntityType.OPERATION;
  }

  /** Ids of the workflow templates that run this operation. */
  @Field(SchemaField.WORKFLOW_IDS)
  public Collection<Long> getWfIds() {
    return wfIds;
  }

  public void setWfIds(Collection<Long> wfIds) {
    this.wfIds = wfIds;
  }
}
