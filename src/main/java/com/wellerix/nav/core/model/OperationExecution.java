/*
 * Models one run of an operation as an entity whose type is always OPERATION_EXECUTION, with its
 * start and end instants, principal, workflow instance id, input and output paths and error codes,
 * each getter mapped to a schema field by @Field. The setters replace a collection as given, while
 * the add methods merge through addAll into a new insertion-ordered set without duplicates. The
 * argument constructor passes identity and ids to Entity and sets only start and principal; every
 * other value stays null until set.
 */
package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.search.SchemaField;
import com.google.common.collect.Sets;

import java.util.Collection;

import org.joda.time.Instant;

/**
 * One run of an {@link Operation}: when it ran, who ran it, the workflow instance it ran in and the
 * paths it read and wrote.
 */
public abstract class OperationExecution extends Entity {

  private Instant started;
  private Instant ended;
  private String principal;
  private Long wfInstId;
  private Collection<String> inputs;
  private Collection<String> outputs;
  private Collection<String> errorCodes;

  protected OperationExecution() {
  }

  protected OperationExecution(String identity, Long id, Long sourceId, Instant started,
      String principal) {
    super(identity, id, sourceId);
    this.started = started;
    this.principal = principal;
  }

  @Override
  public EntityType getType() {
    return EntityType.OPERATION_EXECUTION;
  }

  @Field(SchemaField.STARTED)
  public Instant getStarted() {
    return started;
  }

  public void setStarted(Instant started) {
    this.started = started;
  }

  @Field(SchemaField.ENDED)
  public Instant getEnded() {
    return ended;
  }

  public void setEnded(Instant ended) {
    this.ended = ended;
  }

  /** The user the execution ran as. */
  @Field(SchemaField.PRINCIPAL)
  public String getPrincipal() {
    return principal;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  /** Id of the workflow instance the execution ran in. */
  @Field(SchemaField.WORKFLOW_INST_ID)
  public Long getWfInstId() {
    return wfInstId;
  }

  public void setWfInstId(Long wfInstId) {
    this.wfInstId = wfInstId;
  }

  @Field(SchemaField.INPUTS)
  public Collection<String> getInputs() {
    return inputs;
  }

  public void setInputs(Collection<String> inputs) {
    this.inputs = inputs;
  }

  /**
   * Replaces inputs with a merged copy; for example inputs [a, b] plus paths [b, c] gives [a, b,
   * c], and null inputs count as empty.
   */
  public void addInputs(Collection<String> paths) {
    inputs = addAll(inputs, paths);
  }

  @Field(SchemaField.OUTPUTS)
  public Collection<String> getOutputs() {
    return outputs;
  }

  public void setOutputs(Collection<String> outputs) {
    this.outputs = outputs;
  }

  public void addOutputs(Collection<String> paths) {
    outputs = addAll(outputs, paths);
  }

  @Field(SchemaField.ERROR_CODES)
  public Collection<String> getErrorCodes() {
    return errorCodes;
  }

  public void setErrorCodes(Collection<String> errorCodes) {
    this.errorCodes = errorCodes;
  }

  /**
   * Wraps the one code in a set so it takes the same merge path; adding a code already present
   * leaves the values unchanged.
   */
  public void addErrorCode(String errorCode) {
    errorCodes = addAll(errorCodes, Sets.newHashSet(errorCode));
  }

  /** Adds to the current values, keeping each value once. */
  private static Collection<String> addAll(Collection<String> current, Collection<String> more) {
    // Copies current instead of adding to it, so a collection given to a setter is not modified;
    // the LinkedHashSet keeps first-seen order and drops repeats.
    Collection<String> ret = current == null ? Sets.<String>newLinkedHashSet() : Sets.newLinkedHashSet(current);
    // A null more makes addAll throw NullPointerException.
    ret.addAll(more);
    return ret;
  }
}
