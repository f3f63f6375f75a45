/*
 * Links MapReduce and YARN operation relations with S3 entities, in both directions. While an S3
 * source is processed it queries relations by source type; for any other source it queries that
 * source's relations by id. Each relation goes to an OnPremClusterHDFSOperationExecRelationBuilder
 * built with an S3 glob resolver. That builder calls back into this class to filter resolved paths
 * by bucket extraction time, record unresolved paths as unlinked relations and propagate links to
 * S3 children in batches. Loaded extractor states are cached per source id for as long as the
 * linker lives.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipRole;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation.Builder;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.impl.AbstractFSLinker.FsEntityIds;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.s3.extractor.S3BucketState;
import com.wellerix.nav.s3.extractor.S3ExtractorState;
import com.wellerix.nav.s3.model.S3Path;
import com.wellerix.nav.utils.SourcePredicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linker to establish relationship between S3 entities and
 * MapReduce entities.
 *
 * Globs in the S3 paths are resolved, and the entity type of paths that
 * could not be resolved is determined from the path itself.
 */
class MRS3Linker extends AbstractMRLinker {

  private static final Logger LOG = LoggerFactory.getLogger(MRS3Linker.class);

  /**
   * Caches the S3 extractor state loaded from the state store, keyed by source id, so every
   * S3StatePredicate this linker builds shares one load per source; a state that loads as null is
   * stored as null and so is looked up again on the next call.
   */
  private final Map<Long, S3ExtractorState> sourceIdToExtractorState;
  private final RelationUpdateHandler updateHandler;

  MRS3Linker(LinkerContext context) {
    super(context);
    // The handler gets this linker right after construction because its updateRelation calls back
    // into getProcessSourcePredicate, createUnlinkedRelations and propagateRelation here.
    updateHandler = new OnPremClusterHDFSOperationExecRelationBuilder(
        new S3GlobResolver(), context);
    updateHandler.setLinker(this);
    sourceIdToExtractorState = Maps.newHashMap();
  }

  @Override
  protected boolean updateRelation(Relation relation) {
    return updateHandler.updateRelation(relation);
  }

  /**
   * The two type-based queries are used only while an S3 source is processed and the two source-id
   * queries only otherwise, so for any source one pair yields filters and the other returns null.
   */
  @Override
  protected Filter getEp1QueryForSourceType() {
    if (SourceType.S3 != context.getSource().getSourceType()) {
      // Skip if it is not S3 source being processed.
      return null;
    }
    return linkerDao.getS3ToSourceTypes(SourceType.MAPREDUCE, SourceType.YARN);
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    if (SourceType.S3 != context.getSource().getSourceType()) {
      // Skip if it is not S3 source being processed.
      return null;
    }
    return linkerDao.getSourceTypesToS3(SourceType.MAPREDUCE, SourceType.YARN);
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    if (SourceType.S3 == context.getSource().getSourceType()) {
      // Skip if it is S3 source being processed.
      return null;
    }
    return linkerDao.getMrDataFlowToS3(context.getSource());
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    if (SourceType.S3 == context.getSource().getSourceType()) {
      // Skip if it is S3 source being processed.
      return null;
    }
    return linkerDao.getMrDataFlowFromS3(context.getSource());
  }

  /**
   * The S3 source comes from the source manager whatever the entity id, so every path maps to the
   * same source.
   */
  @Override
  protected Source getSource(String fsEntityId) {
    return S3Utils.getS3Source(context.getSourceManager());
  }

  /**
   * A path without a trailing slash yields two identities, for example "bucket/dir" gives those of
   * "bucket/dir" and "bucket/dir/", so the entity is found whether it was stored with or without
   * the slash; a path already ending in "/" yields one.
   */
  @Override
  protected Collection<String> getIdentities(Source source,
      String fsEntityPath) {
    Collection<String> identities =
        Lists.newArrayList(S3IdGenerator.generateS3IdentityFromPath(source, fsEntityPath));
    if (!fsEntityPath.endsWith("/")) {
      identities.add(S3IdGenerator.generateS3IdentityFromPath(
          source, fsEntityPath + "/"));
    }
    return identities;
  }

  /**
   * For each resolved S3 entity the children are fetched, recursively when the job execution's
   * input is recursive, and relations propagated from the given relation are saved one batch of
   * children at a time, so a large tree is never turned into one collection of relations. The
   * operation execution must be a JobExecution, since it is cast to one.
   */
  @Override
  protected void propagateRelation(Relation relation, OperationExecution opExec,
      Collection<Entity> fsEntities, Long nonFsEntityId,
      RelationshipRole fsRole) {
    for (Entity parent : fsEntities) {
      // If input files are recursive, get all children.
      Iterator<? extends Entity> childrenEntitiesIterator =
          linkerDao.getS3ChildrenEntities(parent,
              ((JobExecution) opExec).isInputRecursive())
              .iterator();
      while (childrenEntitiesIterator.hasNext()) {
        Collection<Entity> childrenBatch =
            getNextBatchChildren(childrenEntitiesIterator);
        Collection<Relation> propagatedRelations =
            buildPropagatedRelation(childrenBatch, nonFsEntityId, relation,
            fsRole);
        linkerDao.save(propagatedRelations);
      }
    }
  }

  /**
   * Paths the resolver could not resolve are grouped by the entity type read from each path, and
   * one unlinked relation is built per type holding all of that type's paths. The S3 side goes on
   * the source end when fsRole is SOURCE and on the target end otherwise, while the other end
   * copies the non-S3 endpoint of the given relation. Each gets a fresh relation id and the
   * current extractor run id, and all are persisted in one call.
   */
  @Override
  protected void createUnlinkedRelations(Relation relation,
      FsEntityIds resolvedFsEntityIds, RelationshipRole fsRole) {
    Collection<Relation> unlinkedRelations = Lists.newArrayList();
    Map<EntityType, Collection<String>> fsEntityPathsByEntityType =
        getFsEntityIdsGroupByEntityType(resolvedFsEntityIds.unresolvedFsEntityPaths);
    for (Entry<EntityType, Collection<String>> entry :
        fsEntityPathsByEntityType.entrySet()) {
      EntityType type = entry.getKey();
      Collection<String> unlinkedFsEntityPaths = entry.getValue();

      Builder<?> unlinkedRelationBuilder;
      if (RelationshipRole.SOURCE == fsRole) {
        unlinkedRelationBuilder =
            DataFlowRelation.builder().unlinkedSourceIds(unlinkedFsEntityPaths)
                .sourceType(type).sourceSourceType(relation
                    .getEndPointSourceType(fsRole))
                .sourceSourceId(resolvedFsEntityIds.fsSource.getId()).targetId(
            relation.getEndPointId(fsRole.getInverseRole())).targetType(
            relation.getEndPointType(fsRole.getInverseRole()))
                .targetSourceType(relation.getEndPointSourceType(
                    fsRole.getInverseRole()));
      } else {
        unlinkedRelationBuilder =
            DataFlowRelation.builder().sourceId(
                relation.getEndPointId(fsRole.getInverseRole()))
                .sourceSourceType(relation.getEndPointSourceType(
                    fsRole.getInverseRole())).sourceType(
            relation.getEndPointType(fsRole.getInverseRole()))
                .unlinkedTargetIds(unlinkedFsEntityPaths)
                .targetSourceId(resolvedFsEntityIds.fsSource.getId())
                .targetType(type)
                .targetSourceType(relation.getEndPointSourceType(fsRole));
      }
      unlinkedRelationBuilder.isUnlinked(true).extractorRunId(
          context.getExtractorRunId()).id(
          context.getSequenceGenerator().getNextRelationId());
      unlinkedRelations.add(unlinkedRelationBuilder.build());
    }
    context.getRm().persist(unlinkedRelations, false);
  }

  /**
   * The role is SOURCE when the relation's source endpoint lives in S3; any other relation treats
   * its target end as the S3 side.
   */
  @Override
  protected RelationshipRole getRelationshipRole(Relation relation) {
    SourceType sourceType =
        relation.getEndPointSourceType(RelationshipRole.SOURCE);
    return SourceType.S3 == sourceType ? RelationshipRole.SOURCE :
        RelationshipRole.TARGET;
  }

  /**
   * S3 endpoint ids are passed through whole, without splitting on commas.
   */
  @Override
  protected Iterable<String> splitOnComma(Iterable<String> endPointIds) {
    return endPointIds;
  }

  @Override
  protected SourcePredicate getProcessSourcePredicate(
      OperationExecution operationExecution) {
    return new S3StatePredicate(operationExecution);
  }

  /**
   * This predicate filters out all the resolved input and output S3 bucket paths
   * if the end time of the job execution + some time window is after
   * the last extraction time, or if the bucket has not been extracted yet.
   */
  private class S3StatePredicate implements SourcePredicate {

    /**
     * The operation execution whose end time every path is checked against.
     */
    private final OperationExecution opExec;

    S3StatePredicate(OperationExecution opExec) {
      this.opExec = opExec;
    }

    /**
     * A path passes only when its bucket has a recorded successful extraction strictly later than
     * 15 minutes after the execution ended. With an end at 10:00, an extraction at 10:20 passes,
     * while one at 10:10 or exactly 10:15 does not, because isBefore is strict; a null extraction
     * time fails.
     */
    @Override
    public boolean apply(Source source, String fsEntityId) {
      S3Path path = new S3Path(fsEntityId);

      Instant lastExtractionTime = getLastExtractionTime(source,
          path.getBucketName());

      Instant operationExecutionEndTime = opExec.getEnded();
      // The extraction should have happened at least 15 minutes after the
      // operation execution ended.
      return (lastExtractionTime != null &&
          operationExecutionEndTime.plus(new Duration(
              Minutes.minutes(15).toStandardDuration()))
              .isBefore(lastExtractionTime));
    }

    /**
     * Returns null when either the source's extractor state or the bucket's entry in it is
     * missing; the bucket name is looked up only within the state of the given source.
     */
    private Instant getLastExtractionTime(Source source, String bucketName) {
      S3ExtractorState state =
          sourceIdToExtractorState.get(source.getId());
      if (state == null) {
        state = context.getStateStore().load(S3ExtractorState.class,
            source.getSourceUrl());
        sourceIdToExtractorState.put(source.getId(), state);
      }

      if (state != null) {
        S3BucketState bucketState = state.getBucketStateByName(bucketName);
        if (bucketState != null) {
          return bucketState.lastSuccessfulExtractionTime;
        } else {
          // There has been no S3 extraction of this bucket so far.
          LOG.debug("Cannot find bucket state because S3 extraction is not " +
              "yet complete.");
        }
      } else {
        LOG.error("S3 extractor state is not found.");
      }
      return null;
    }

  }

  /**
   * Groups paths by the entity type S3Utils derives from each path; the HashMultimap drops a path
   * repeated under the same type, and the returned map view holds only types that received at
   * least one path.
   */
  private Map<EntityType, Collection<String>>
  getFsEntityIdsGroupByEntityType(Collection<String> fsEntityIds) {
    Multimap<EntityType, String> multimap = HashMultimap.create();
    for (String fsEntityId : fsEntityIds) {
      EntityType type = S3Utils.getEntityTypeFromPath(fsEntityId);
      multimap.put(type, fsEntityId);
    }
    return multimap.asMap();
  }

  /**
   * Caps the children in each batch that propagateRelation turns into one save call.
   */
  private static final int BATCH_SIZE = 1000;

  private Collection<Entity> getNextBatchChildren(Iterator<? extends Entity>
      childrenIterator) {
    Collection<Entity> children = Sets.newHashSet();
    // A batch keeps taking entities while it holds fewer than BATCH_SIZE, so a full batch has
    // BATCH_SIZE entities. An entity equal to one already in the batch is dropped by
    // the set.
    while (children.size() < BATCH_SIZE && childrenIterator.hasNext()) {
      children.add(childrenIterator.next());
    }
    return children;
  }

}
