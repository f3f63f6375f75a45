package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for updating the HDFS operation execution relations.
 */
public abstract class AbstractHDFSOperationExecRelationBuilder implements
  RelationUpdateHandler {

  private static final Logger LOG =
    LoggerFactory.getLogger(AbstractHDFSOperationExecRelationBuilder.class);

  /**
   * The constructor does not set this. setLinker must be called before updateRelation, which
   * dereferences it.
   */
  protected AbstractMRLinker linker;

  protected final RelationManager rm;
  protected final ElementManager em;
  protected final LinkerDao linkerDao;

  private final FilesystemPathResolver fsPathResolver;

  /**
   * Constructs a new {@link com.wellerix.nav.persist.impl.AbstractHDFSOperationExecRelationBuilder}
   *
   * @param fsPathResolver The filesystem path resolver
   * @param context Instance of LinkerContext
   *
   */
  public AbstractHDFSOperationExecRelationBuilder(
    FilesystemPathResolver fsPathResolver, LinkerContext context) {

    this.linkerDao = new LinkerDao(context);
    this.em = context.getEm();
    this.rm = context.getRm();

    this.fsPathResolver = fsPathResolver;
  }

  @Override
  public void setLinker(AbstractMRLinker linker) {
    this.linker = linker;
  }

  /**
   * Updates the relation between a {@link com.wellerix.nav.core.model.FSEntity} and
   * {@link com.wellerix.nav.core.model.OperationExecution}
   *
   * @param relation Instance of {@link com.wellerix.nav.core.model.Relation}
   *
   * @return True if the relations were updated, False otherwise.
   */
  @Override
  public boolean updateRelation(Relation relation) {

    // The role picks the filesystem endpoints. The endpoint of the inverse role is the
    // non-filesystem entity used to find the operation execution.
    RelationshipRole role = linker.getRelationshipRole(relation);
    // Find unlinked endpoint ids.
    Iterable<String> endPointIds = relation.getUnlinkedEndPointIds(role);

    // Get the non filesystem entity id
    Long nonFileSystemEntityId = relation.getEndPointId(role.getInverseRole());
    // Get the operation execution entity for which we are establishing relations
    Optional<OperationExecution> opExec =
      linker.getOperationExecutionEntity(relation, nonFileSystemEntityId);

    // We don't have a operation execution for this relationship, just delete it.
    if (!opExec.isPresent()) {
      // A relation whose operation execution cannot be found is deleted outright and reported as
      // not updated.
      LOG.info("Deleting the relation that does not have a operation execution: {}, {}", relation.getId(),
               relation.getExtractorRunId());
      rm.deleteByIds(ImmutableSet.of(String.valueOf(relation.getId())));
      return false;
    }

    // If the operationExecution entity is present for this relation, we can
    // now establish the link between the two.
    Iterable<String> fsEntityIds = linker.splitOnComma(endPointIds);

    // Globs are expanded only for the SOURCE role. For the other role, the paths pass through as
    // split, unexpanded.
    if (role == RelationshipRole.SOURCE ) {
      fsEntityIds = fsPathResolver.resolveGlobs(opExec.get(), fsEntityIds);
    }
    // Passes the unwrapped operation execution, so subclasses never see an absent value.
    return updateRelation(
      relation, role, nonFileSystemEntityId, opExec.get(), fsEntityIds);
  }

  /**
   * Subclasses do the actual linking. fsEntityIds is already split on commas and, for SOURCE,
   * glob-resolved.
   */
  protected abstract boolean updateRelation(Relation relation, RelationshipRole role,
      Long nonfsEntityId, OperationExecution opExec, Iterable<String> fsEntityIds);

}
