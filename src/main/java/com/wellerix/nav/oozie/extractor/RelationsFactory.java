/*
 * Builds the instance-of relation that links a Workflow template to one WorkflowInstance. Each
 * call draws a fresh relation id from the sequence generator, takes the ids and types from the two
 * entities, marks the source type as Oozie and uses the workflow's source id; the caller finishes
 * it with build().
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.oozie.model.Workflow;
import com.wellerix.nav.oozie.model.WorkflowInstance;

/**
 * A factory that creates relations for Oozie extraction.
 */
class RelationsFactory {
  public static InstanceOfRelation.Builder<?> getWorkflowInstanceRelationBuilder(
      SequenceGenerator sequenceGenerator, Workflow workflow,
      WorkflowInstance wfInst, String extractorRunId) {
    return InstanceOfRelation.builder()
        .id(sequenceGenerator.getNextRelationId())
        .templateId(workflow.getId())
        .templateType(workflow.getType())
        .instanceId(wfInst.getId())
        .instanceType(wfInst.getType())
        .sourceType(SourceType.OOZIE)
        .sourceId(workflow.getSourceId())
        .extractorRunId(extractorRunId);
  }
}
