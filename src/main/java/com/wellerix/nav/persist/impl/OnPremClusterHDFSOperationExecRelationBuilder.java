package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.persist.impl.AbstractFSLinker.FsEntityIds;
import com.wellerix.nav.utils.SourcePredicate;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the data flow relations between operation executions and the
 * file system entities resolved by the given path resolver.
 */
public class OnPremClusterHDFSOperationExecRelationBuilder extends
    AbstractHDFSOperationExecRelationBuilder {

  private static final Logger LOG =
      LoggerFactory.getLogger(OnPremClusterHDFSOperationExecRelationBuilder.class);

  public OnPremClusterHDFSOperationExecRelationBuilder(
      LinkerContext context) {
    // With no resolver given, the cluster glob resolver is used.
    this(new PersistentClusterGlobResolver(context), context);
  }

  public OnPremClusterHDFSOperationExecRelationBuilder(
      FilesystemPathResolver fsPathResolver, LinkerContext context) {
    super(fsPathResolver, context);
  }

  @Override
  protected boolean updateRelation(
      Relation relation, RelationshipRole role, Long nonFileSystemEntityId,
      OperationExecution opExec, Iterable<String> fsEntityIds) {
    SourcePredicate processSourcePredicate =
        linker.getProcessSourcePredicate(opExec);
    FsEntityIds resolvedFsEntityIds =
        linker.resolveFsEntities(fsEntityIds, processSourcePredicate);
    // Returning false leaves the stored relation unchanged.
    if (resolvedFsEntityIds == null || !resolvedFsEntityIds.hasResolvedEntities()) {
      LOG.trace("Skipping Relation: {} as there are no resolved entities",
          relation.getId());
      return false;  // could not resolve the globs
    } else {
      // Unlinked relations for the unresolved globs are written before the resolved ones. The
      // method still returns true in this case.
      if (!resolvedFsEntityIds.unresolvedFsEntityPaths.isEmpty()) {
        // We are unable to resolve some of the globs. Create unlinked
        // relations for search over globs.
        linker.createUnlinkedRelations(relation, resolvedFsEntityIds, role);
      }
      Collection<Relation> updatedRelations = linker.buildUpdatedRelations(
          resolvedFsEntityIds.fsEntities, resolvedFsEntityIds.fsSource.getId(),
          nonFileSystemEntityId, relation, role);

      boolean isSingleton = updatedRelations.size() == 1;
      if (isSingleton) {
        // NOTE: Since all resolvedFsEntities are expected to have the same
        // source, all the updatedRelations will be for the same source.
        linkerDao.update(updatedRelations);
      } else {
        linkerDao.save(updatedRelations);
      }

      linker.createPartialRelations(updatedRelations);

      // Each updated relation is propagated over all resolved entities, not only over the ones it
      // links.
      if (relation.isPropagatable()) {
        for (Relation updatedRelation : updatedRelations) {
          linker.propagateRelation(updatedRelation, opExec,
              resolvedFsEntityIds.fsEntities, nonFileSystemEntityId, role);
        }
      }

      // A single relation was updated in place; otherwise the original
      // relation is replaced by the saved ones and gets removed.
      if (!isSingleton) {
        // The soft commit makes the saved relations visible before the original relation is
        // deleted.
        rm.softCommit();
        rm.deleteByIds(Collections.singleton(String.valueOf(relation.getId())));
      }

      return true;
    }
  }
}
