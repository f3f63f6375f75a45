/*
 * Assembles the builder for the instance-of link from a workflow template to one of its instances.
 * The source type is fixed to "OOZIE" and the source id is taken from the template.
 */
package com.wellerix.nav.oozie.extractor;

import com.wellerix.nav.core.model.RelationIdGenerator;
import com.wellerix.nav.core.model.relations.InstanceOfRelation;
import com.wellerix.nav.oozie.model.Workflow;
import com.wellerix.nav.oozie.model.WorkflowInstance;

/**
 * Creates the builders for the various Oozie relationships.
 */
class RelationsFactory {
  /**
   * Returns the builder without calling build, so the caller finishes it.
   */
  public static InstanceOfRelation.Builder<?> getWorkflowInstanceRelationBuilder(
      RelationIdGenerator relationIdGenerator, Workflow wf,
      WorkflowInstance wfInst, String extractorRunId) {
    return InstanceOfRelation.builder()
        .idGenerator(relationIdGenerator)
        .templateId(wf.getIdentity())
        .instanceId(wfInst.getIdentity())
        .sourceType("OOZIE")
        .sourceId(wf.getSourceId())
        .extractorRunId(extractorRunId);
  }
}
