/*
 * Records one run of a Pig operation, extending the general execution record with a list of
 * logical plan hashes. Hashes are appended one at a time through addLogicalPlanHash, or the whole
 * list is swapped through the setter. The getter and the adder carry JsonIgnore, so Jackson does
 * not handle the hashes through them.
 */
package com.wellerix.nav.pig.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.search.SchemaField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * Represents a Pig operation execution.
 */
@SuppressWarnings("unused")
@Searchable(
    type = "pig_op_exec", sourceTypes = SourceType.PIG,
    entityTypes = EntityType.OPERATION_EXECUTION,
    displayName = "Pig Operation Execution",
    description = "An execution of a Pig transformation."
)
public class PigOperationExecution extends OperationExecution {
  /**
   * Starts as an empty linked list so that addLogicalPlanHash works on a new object. Duplicates
   * are kept, and insertion order is preserved.
   */
  private List<String> logicalPlanHashes = Lists.newLinkedList();

  public PigOperationExecution() {
  }

  public PigOperationExecution(String name, Long pluginId, Long sourceId, Instant start, String user) {
    super(name, pluginId, sourceId, start, user);
  }

  @JsonIgnore
  @Field(value = SchemaField.LOGICAL_PLAN_HASHES, visible = false)
  public List<String> getLogicalPlanHashes() {
    return logicalPlanHashes;
  }

  /**
   * Replaces the list reference itself. After a null is passed, addLogicalPlanHash throws
   * NullPointerException, and after an unmodifiable list is passed it throws
   * UnsupportedOperationException.
   */
  public void setLogicalPlanHashes(List<String> logicalPlanHashes) {
    this.logicalPlanHashes = logicalPlanHashes;
  }

  @JsonIgnore
  public void addLogicalPlanHash(String logicalPlanHash) {
    this.logicalPlanHashes.add(logicalPlanHash);
  }
}
