/*
 * Links operation-execution relations to HDFS entities in transient clusters. A
 * TransientClusterGlobResolver is handed to the base class. Each file-system id given to
 * updateRelation becomes a proxy entity, and the proxy ids replace the relation's unlinked
 * endpoint for the given role. The rebuilt relation is then saved through linkerDao.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * Creates Operation Execution to HDFS relations in transient clusters.
 */
public class TransientClusterHDFSOperationExecRelationBuilder extends AbstractHDFSOperationExecRelationBuilder {

  private final LinkerContext context;

  public TransientClusterHDFSOperationExecRelationBuilder(LinkerContext context) {
    super(new TransientClusterGlobResolver(), context);
    this.context = context;
  }

  @Override
  protected boolean updateRelation(Relation relation, Relation.RelationshipRole role,
      Long nonFileSystemEntityId, OperationExecution opExec, Iterable<String> fsEntityIds) {
    // Returns true after saving, however many of the ids resolved.
    Relation updatedRelation = getUpdatedRelation(context, relation, role, fsEntityIds);
    linkerDao.update(updatedRelation);
    return true;
  }

  public static Relation getUpdatedRelation(LinkerContext context, Relation relation,
      Relation.RelationshipRole role, Iterable<String> fsEntityIds) {
    // Ids whose proxy creation returns absent are dropped. Three paths with one failure give two
    // endpoint ids, and an empty input gives an empty endpoint list.
    List<Long> resolvedEntityIds = Lists.newLinkedList();
    for (String fsEntityId : fsEntityIds) {
      Optional<Entity> fsEntity = LinkerUtil.createProxyEntity(context.getSequenceGenerator(),
          context.getSourceManager(), context.getEm(), fsEntityId, relation, role);
      if (fsEntity.isPresent()) {
        resolvedEntityIds.add(fsEntity.get().getId());
      }
    }
    Relation.Builder<?> updatedRelBuilder = relation.cloneBuilder();
    // Roles are compared by schema field. Any role whose field differs from ENDPOINT1's is treated
    // as the ep2 side.
    if (role.getSchemaField().equals(Relation.RelationshipRole.ENDPOINT1.getSchemaField())) {
      updatedRelBuilder.ep1Ids(resolvedEntityIds).unlinkedEp1Ids(Collections.emptyList());
    } else {
      updatedRelBuilder.ep2Ids(resolvedEntityIds).unlinkedEp2Ids(Collections.emptyList());
    }
    // Marks the relation as linked and stamps it with the context's extractor run id.
    updatedRelBuilder.isUnlinked(false).extractorRunId(context.getExtractorRunId());
    return updatedRelBuilder.build();
  }

}
