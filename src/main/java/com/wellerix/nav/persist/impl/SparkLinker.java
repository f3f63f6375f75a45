/*
 * Links unlinked data-flow relations that have a Spark operation execution on one endpoint and
 * unresolved identities on the other, by resolving those identities to HDFS, S3 or Hive entities.
 * updateRelations wraps each relation in SparkDataFlowRelation to tell which side is Spark, loads
 * the unresolved entities and dispatches each by source type into one LinkingResults per relation.
 * It then either rewrites the relation with the resolved ids or, when the entities have mixed
 * types, replaces it with one DF relation per type. HDFS entities are handled only after the
 * readiness check passes, and they add extra DF relations to parent directories or to directory
 * contents. All updates, saves and deletes for a batch are written together after the loop, and
 * the extractor-state map and linker cache persist across batches on one instance.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractorUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkLinker extends AbstractLinker {

  private static final Logger LOG = LoggerFactory.getLogger(SparkLinker.class);
  /**
   * Passed to getLastKnownTransactionTime on every HDFS readiness check; it lives as long as this
   * linker, so anything that call keeps in it is shared across relations and batches.
   */
  private final Map<Long, HdfsExtractorState> srcIdToExtractorState = Maps.newHashMap();
  /**
   * Consulted before a parent-directory DF relation is built, so an existing one is not created
   * again.
   */
  private final SparkLinkerCache sparkLinkerCache = new SparkLinkerCache();
  /**
   * Given to the cluster-type filter of both endpoint queries to restrict linking to on-premises
   * HDFS sources.
   */
  private final Set<Long> onPremHdfsSources;

  public SparkLinker(LinkerContext context, Set<Long> onPremHdfsSources) {
    super(context);
    this.onPremHdfsSources = onPremHdfsSources;
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    // No source-type filter is supplied; the source-id filters below narrow the candidate
    // relations.
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    return null;
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    // Unlinked relations feeding data into a Spark job, narrowed to on-premises clusters; the true
    // flag marks this input side, while the output query below passes false.
    return LinkerUtil.addClusterTypeFilter(linkerDao.getUnlinkedInputToSparkRelations(),
        onPremHdfsSources, true, DeploymentType.ONPREMISES);
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    // Mirror of the input query for relations where the Spark job writes its output.
    return LinkerUtil.addClusterTypeFilter(linkerDao.getUnlinkedSparkToOutputRelations(),
        onPremHdfsSources, false, DeploymentType.ONPREMISES);
  }

  protected Set<Long> getOnPremHdfsSources() {
    return onPremHdfsSources;
  }

  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    // Returns how many relations were linked, counting both rewritten and split ones. Example:
    // Spark on EP1 with a Hive TABLE and a Hive FIELD unresolved gives two types, so the relation
    // is split into two DF relations, the original is deleted, and count rises by one.
    ImmutableList.Builder<Relation> updatedRelations = ImmutableList.builder();
    Collection<Relation> newRelations = Lists.newArrayList();
    Collection<Long> splitRelationIds = Lists.newArrayList();
    int count = 0;
    for (Relation unlinkedRelation : relations) {
      // Both sets are fresh for each relation and are filled from the shared LinkingResults after
      // every entity.
      Set<Long> resolvedIds = Sets.newHashSet();
      Set<String> removedIdentities = Sets.newHashSet();
      SparkDataFlowRelation sparkRelation = new SparkDataFlowRelation(unlinkedRelation);
      // If an identity matches no entity, or an HDFS path matches several, the size check below
      // fails and the relation stays unlinked.
      Set<? extends Entity> entities = getUnlinkedEntities(sparkRelation);
      // Skip the unlinked relation unless every unlinked entity was found.
      if (entities.size() == sparkRelation.getUnlinkedIds().size()) {
        // One instance per relation, so mixed entity types across all its endpoints are detected.
        LinkingResults linkingResults = new LinkingResults();
        for (Entity entity : entities) {
          if (SourceType.HDFS.equals(entity.getSourceType())) {
            // The break leaves the remaining entities of this relation unprocessed.
            if (!isHDFSExtGtThanOpExeStarted(sparkRelation)) {
              LOG.info("Spark linking for unlinked relation: " + unlinkedRelation.getId()
                  + " is delayed since  HDFS extraction has not caught up");
              break;
            }
            handleHDFSUnlinkedEntities(unlinkedRelation.getId(), sparkRelation, entity,
                linkingResults);
            // False here means a parent-child relation on the file's or directory's path was still
            // unlinked.
            if (!linkingResults.didLink()) {
              LOG.info("Spark linking for HDFS stopping since some relations are unlinked. "
                  + "Occurred while perfoming linking for relation with id: " +
                  unlinkedRelation.getId());
              break;
            }
          } else if (SourceType.S3.equals(entity.getSourceType())) {
            handleS3UnlinkedEntities(entity, linkingResults);
          } else if (SourceType.HIVE.equals(entity.getSourceType())) {
            handleHiveUnlinkedEntities(entity, linkingResults);
          } else {
            // Thrown before any write at the end of the method, so nothing from this batch is
            // persisted.
            throw new IllegalStateException("Source type " + entity.getSourceType() +
                " isn't supported for Spark lineage.");
          }

          // LinkingResults already accumulates, so after the last entity these sets equal its own
          // sets.
          removedIdentities.addAll(linkingResults.getRemovedIdentities());
          resolvedIds.addAll(linkingResults.getResolvedIds());
        }

        if (linkingResults.didLink()) {
          // The sizes differ only when duplicate ids or identities collapsed; the
          // IllegalArgumentException aborts the batch before any write.
          Preconditions.checkArgument(removedIdentities.size() == resolvedIds.size());
          // Directory-content and parent-directory relations from HDFS handling are saved in both
          // the split and non-split cases.
          newRelations.addAll(linkingResults.getNewRelations());
          // The resolved entities have more than one type. The original relation is replaced by
          // one DF relation per type. It is deleted at the end of the batch, after updates and
          // saves.
          if (linkingResults.splitOriginalRelation()) {
            newRelations.addAll(createSplitDataFlowRelations(linkingResults, sparkRelation));
            splitRelationIds.add(unlinkedRelation.getId());
          } else {
            // The relation keeps its id; only the non-Spark endpoint is filled with resolved ids
            // and its unlinked identities are cleared.
            Relation.Builder updateRel =
                unlinkedRelation.cloneBuilder()
                    .isUnlinked(false);
            // With Spark on EP1 the resolved side is EP2; otherwise it is EP1.
            if (sparkRelation.isSparkEp1()) {
              updateRel.ep2Ids(resolvedIds)
                  .ep2Type(linkingResults.getOtherEndpointEntityType())
                  .unlinkedEp2Ids(ImmutableList.<String>of()); 
            } else {
              updateRel.ep1Ids(resolvedIds)
                  .ep1Type(linkingResults.getOtherEndpointEntityType())
                  .unlinkedEp1Ids(ImmutableList.<String>of());
            }
            updatedRelations.add(updateRel.build());
          }
          // Relations that did not link add nothing to count and are not written.
          count++;
          LOG.debug("Finished linking relation with id: " + unlinkedRelation.getId());
        }
      }
    }
    linkerDao.update(updatedRelations.build());
    linkerDao.save(newRelations);
    for (Long splitRelationId : splitRelationIds) {
      linkerDao.deleteRelationById(splitRelationId);
    }
    return count;
  }

  /*
   * Get entities in unlinked relation.
   */
  protected Set<? extends Entity> getUnlinkedEntities(SparkDataFlowRelation sparkRelation) {
    // For non-HDFS sources the unlinked values are looked up directly as entity ids.
    if (!SourceType.HDFS.equals(sparkRelation.getUnlinkedSourceType())) {
      return linkerDao.getEm().findByIds(sparkRelation.getUnlinkedIds());
    } else {
      // HDFS entities are identified by their element path.
      Collection<String> hdfsUrls = sparkRelation.getUnlinkedIds();
      EntitiesQuery eq = SolrQueryBuilder.fromEntities();
      // HDFS identities are matched on element path; the HashSet collapses duplicates before the
      // caller compares the count.
      Filter filter = eq.elementPath.in(hdfsUrls);
      return new HashSet<>(linkerDao.getEm().queryForCollection(filter));
    }
  }
  /*
   * Creates a DF relation between the Spark opExe and those of the given file system entities
   * that existed when the opExe started (created at or before the start and not deleted
   * before it).
   */
  private Collection<Relation> createDFRelBetweenFSEntitiesAndOpExe(
      long sparkOpExeStartTime, long propagatorId,  boolean isDir,
      Set<Long> childFiles, SparkDataFlowRelation relationValues) {

    // Loads the candidate entities by id; each is cast to FSEntity, so these ids must name file
    // system entities.
    EntitiesQuery eq = SolrQueryBuilder.fromEntities();
    Filter filter = eq.id.in(childFiles);
    Iterable<? extends Entity> files = context.getEm().query(filter);
    Set<Long> usedFSEntities = Sets.newHashSet();
    for (Entity e : files) {
      FSEntity fse = (FSEntity) e;
      // Example: opExe start 1000; created 900 and not deleted counts; created 900 and deleted at
      // 1000 is skipped; deleted at 1200 counts; created 1100 is skipped.
      if (fse.getCreated().getMillis() <= sparkOpExeStartTime) {
        if (fse.isDeleted()) {
          // If fseEntity was delete at or before opExe was started then skip
          if (fse.getDeleteTime() > sparkOpExeStartTime) {
            usedFSEntities.add(fse.getId());
          }
        } else {
          usedFSEntities.add(fse.getId());
        }
      }
    }

    // All qualifying entities go into one relation; with none, an empty list is returned and
    // nothing is saved.
    if (usedFSEntities.size() > 0) {
      // If original relation comes from Spark EP1, then target is FileSystem entity and source is
      // Spark opExe, and vice versa.
      DataFlowRelation.Builder dfb = DataFlowRelation.builder();
      dfb
          .sourceSourceType(relationValues.getSourceSourceType())
          .sourceType(relationValues.isSparkEp1() ? EntityType.OPERATION_EXECUTION :
                (isDir ? EntityType.DIRECTORY : EntityType.FILE))
          .sourceIds(
              relationValues.isSparkEp1() ? ImmutableSet.<Long>of(relationValues.getSparkOpExeId())
                  : usedFSEntities)
          .sourceSourceId(relationValues.getSourceSourceId())
          .targetSourceId(relationValues.getTargetSourceId())
          .targetSourceType(relationValues.getTargetSourceType())
          .targetType(relationValues.isSparkEp1() ? (isDir ? EntityType.DIRECTORY : EntityType.FILE)
              : EntityType.OPERATION_EXECUTION)
          .targetIds(
              relationValues.isSparkEp1() ? usedFSEntities
                  : ImmutableSet.<Long>of(relationValues.getSparkOpExeId()))
          .id(context.getSequenceGenerator().getNextRelationId())
          .propagatorId(propagatorId)
          .extractorRunId(context.getExtractorRunId());

      // Only directory relations set isPartial to false; file relations keep the builder's value.
      if (isDir) {
        dfb.isPartial(false);
      }
      return ImmutableList.<Relation>of(dfb.build());
    }
    return ImmutableList.of();
  }

  /*
   * Pair.getValue0() indicates linking status: If true: linking stopped since sub-relation is
   * unlinked. If false: either linking was done or already done ie. there are no new relations to
   * be added here.
   * Pair.getValue1() is a collection of created DF relations.
   */
  private Pair<Boolean, Collection<Relation>>
      handleHDFSDirectory(long sparkOpExeStarted, long dirId,
      long propagatorId, SparkDataFlowRelation sparkRelation) {
    // Walks the directory tree depth first. Example: dir A holds files f1, f2 and dir B, which
    // holds f3: A yields DF(f1,f2) and DF(B), and recursing into B yields DF(f3).
    Collection<Relation> newRels = Lists.newArrayList();
    // Collect parent-child relations
    RelationsQuery rq = SolrQueryBuilder.fromRelations();
    Filter rFilter = rq.type.eq(Relation.RelationshipType.PARENT_CHILD).and(rq.ep1Ids.eq(dirId));
    Iterable<? extends Relation> pcRels = context.getRm().query(rFilter);

    Set<Long> childFiles = Sets.newHashSet();
    Set<Long> nestedDirs = Sets.newHashSet();
    for (Relation rel : pcRels) {
      // Any unlinked parent-child relation aborts the whole walk; relations gathered so far are
      // discarded and the caller sees true.
      if (rel.isUnlinked()) {
        return new Pair<>(true, ImmutableList.<Relation>of());
      }
      // Children of any type other than FILE or DIRECTORY are ignored.
      if (EntityType.FILE.equals(rel.getEndPointType(Relation.RelationshipRole.CHILD))) {
        childFiles.addAll(rel.getEndPointIds(Relation.RelationshipRole.CHILD));
      } else if (EntityType.DIRECTORY.equals(rel.getEndPointType(Relation.RelationshipRole.CHILD))) {
        nestedDirs.addAll(rel.getEndPointIds(Relation.RelationshipRole.CHILD));
      }
    }
    //Get FileSystemEntity based on childFiles and create incremental relations.
    newRels.addAll(createDFRelBetweenFSEntitiesAndOpExe(
        sparkOpExeStarted, propagatorId, false, childFiles, sparkRelation));

    // Create relations for the nested directories themselves
    newRels.addAll(createDFRelBetweenFSEntitiesAndOpExe(
        sparkOpExeStarted, propagatorId, true, nestedDirs, sparkRelation));
    // Browse children's children
    for (Long nestedDirId : nestedDirs) {
      Pair<Boolean, Collection<Relation>> result = handleHDFSDirectory(sparkOpExeStarted,
          nestedDirId, propagatorId, sparkRelation);
      // An unlinked relation deep in the tree propagates up, so the top call also returns true
      // with no relations.
      if (result.getValue0()) {
        return new Pair<>(true, ImmutableList.<Relation>of());
      }
      newRels.addAll(result.getValue1());
    }
    return new Pair<>(false, newRels);
  }

  /*
   * Creates a df relation between a file unlinked endpoint and it's existing parent directory.
   */
  /*
   * Pair.getValue0() indicates linking status: If true: linking stopped since sub-relation is
   * unlinked. If false: either linking was done or already done ie. there are no new relations to
   * be added here.
   * Pair.getValue1() is a collection of created DF relations.
   */
  private Pair<Boolean, Collection<DataFlowRelation>>
      createDFRelForParentDir(Entity fileEntity, SparkDataFlowRelation relationValues) {
    // Looks up the parent-child relation whose child side is this file; only the first match is
    // used.
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    Filter filter = q.type.eq(Relation.RelationshipType.PARENT_CHILD)
        .and(q.ep2Ids.eq(fileEntity.getId()));
    // get directory_id containing the file fileEntityId
    Relation pcRel =
        Iterables.getFirst(context.getRm().query(filter), null);
    // A file with no parent relation returns false with no relations, so the caller still treats
    // it as linked.
    if (pcRel != null) {
      if (pcRel.isUnlinked()) {
        return new Pair<>(true, ImmutableList.<DataFlowRelation>of());
      }
      // Source and target are swapped by the Spark side: opExe to directory when Spark is EP1,
      // directory to opExe otherwise.
      long directoryId = pcRel.getEndPointId(Relation.RelationshipRole.PARENT);
      long sourceId = relationValues.isSparkEp1() ? relationValues.getSparkOpExeId() : directoryId;
      long targetId = relationValues.isSparkEp1() ? directoryId : relationValues.getSparkOpExeId();
      // If original relation comes from Spark EP1, then target is FileSystem entity and source is
      // Spark opExe, and vice versa.
      if (!sparkLinkerCache.
          hasDataFlowRelation(ImmutableSet.of(sourceId), ImmutableSet.of(targetId),
              context.getRm())) {
        // Reached only when the cache reports no DF relation between these two ids; the relation
        // is partial and one id on each side.
        return new Pair<>(false,
            ImmutableList.of((DataFlowRelation.builder()
                .sourceId(sourceId)
                .sourceSourceType(relationValues.getSourceSourceType())
                .sourceType(relationValues.isSparkEp1() ?
                    EntityType.OPERATION_EXECUTION : EntityType.DIRECTORY)
                .sourceSourceId(relationValues.getSourceSourceId())
                .targetId(targetId)
                .targetSourceType(relationValues.getTargetSourceType())
                .targetType(relationValues.isSparkEp1() ?
                    EntityType.DIRECTORY : EntityType.OPERATION_EXECUTION)
                .targetSourceId(relationValues.getTargetSourceId())
                .isPartial(true)
                .id(context.getSequenceGenerator().getNextRelationId())).
                extractorRunId(context.getExtractorRunId()).
                    build()));
      }
    }
    // Also returned when the relation already exists, which still counts as linked for the file.
    return new Pair<>(false, ImmutableList.<DataFlowRelation>of());
  }

  /*
   * Checks if the last known HDFS transaction time of the other data source has reached the
   * start (and, if known, the end) of the Spark operation execution.
   */
  protected boolean isHDFSExtGtThanOpExeStarted(SparkDataFlowRelation sparkRelation) {
    // getOnlyElement throws unless exactly one entity has the opExe id.
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q.id.eq(sparkRelation.getSparkOpExeId());
    OperationExecution sparkOpExe =
        (OperationExecution) (Iterables.getOnlyElement(context.getEm().query(filter)));
    long sparkOpExeStarted = sparkOpExe.getStarted().getMillis();
    long transactionTime = context.getLinkerUtil().getLastKnownTransactionTime(
        sparkRelation.getOtherSourceId(), context, srcIdToExtractorState);
    // A null end time skips the end check, leaving only the start-time comparison.
    Long operationEndTime = sparkRelation.getOperationEndTime();
    boolean isOpEndTimeLTTransTime = true;
    if (operationEndTime != null) {
      // Modify operation end time by a multiple of the extraction poll period to eliminate error
      // due to incorrect clock times across cluster nodes.
      int additionalWait =
          SparkPushExtractorUtil.WAIT_MULTIPLE * context.getExtractorPollPeriod() * 1000;
      isOpEndTimeLTTransTime = operationEndTime + additionalWait <= transactionTime;
    }
    // Both times must have been reached by the HDFS transaction time for linking to go ahead.
    return (sparkOpExeStarted <= transactionTime) && isOpEndTimeLTTransTime;
  }

  /*
   * Handling unlinked HDFS entity. A file is linked through its parent directory; a directory
   * produces DF relations between the opExe and the files and directories in its hierarchy.
   */
  protected void handleHDFSUnlinkedEntities(long propagatorId,
      SparkDataFlowRelation sparkRelation, Entity entity, LinkingResults linkingResults) {
    // The opExe is loaded again here because only its start time is needed for the hierarchy walk.
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter filter = q.id.eq(sparkRelation.getSparkOpExeId());
    OperationExecution sparkOpExe =
        (OperationExecution) (Iterables.getOnlyElement(context.getEm().query(filter)));
    long sparkOpExeStarted = sparkOpExe.getStarted().getMillis();

    // Only FILE and DIRECTORY are handled; any other HDFS type leaves linkingResults unchanged, so
    // didLink keeps its earlier value.
    if (EntityType.FILE.equals(entity.getType())) {
      Pair<Boolean, Collection<DataFlowRelation>> result =
          createDFRelForParentDir(entity, sparkRelation);
      if (result.getValue0()) {
        // The caller reads false and stops processing this relation.
        linkingResults.setDidLink(false);
      } else {
        linkingResults.getNewRelations().addAll(result.getValue1());
        linkingResults.getResolvedIds().add(entity.getId());
        linkingResults.getRemovedIdentities().add(entity.getIdentity());
        // A relation resolving to both files and directories gets two types here and is therefore
        // split.
        linkingResults.updateOtherEntityType(EntityType.FILE);
        linkingResults.addOtherEndpointEntity(entity);
        linkingResults.setDidLink(true);
      }
    }
    if (EntityType.DIRECTORY.equals(entity.getType())) {
      Pair<Boolean, Collection<Relation>> result =
          handleHDFSDirectory(sparkOpExeStarted, entity.getId(), propagatorId, sparkRelation);
      if (result.getValue0()) {
        linkingResults.setDidLink(false);
      } else {
        linkingResults.getNewRelations().addAll(result.getValue1());
        linkingResults.getResolvedIds().add(entity.getId());
        linkingResults.getRemovedIdentities().add(entity.getIdentity());
        linkingResults.updateOtherEntityType(EntityType.DIRECTORY);
        linkingResults.addOtherEndpointEntity(entity);
        linkingResults.setDidLink(true);
      }
    }
  }

  private void handleHiveUnlinkedEntities(Entity entity, LinkingResults linkingResults) {
    // Hive fields and tables need no further lookup; any other type throws
    // IllegalArgumentException and aborts the batch.
    Preconditions.checkArgument(EntityType.FIELD.equals(entity.getType())
        || EntityType.TABLE.equals(entity.getType()));
    linkingResults.getResolvedIds().add(entity.getId());
    linkingResults.getRemovedIdentities().add(entity.getIdentity());
    linkingResults.updateOtherEntityType(entity.getType());
    linkingResults.addOtherEndpointEntity(entity);
    linkingResults.setDidLink(true);
  }

  private void handleS3UnlinkedEntities(Entity entity, LinkingResults linkingResults) {
    // S3 entities resolve as they are but must be files; other types throw
    // IllegalArgumentException.
    Preconditions.checkArgument(EntityType.FILE.equals(entity.getType()));
    linkingResults.getResolvedIds().add(entity.getId());
    linkingResults.getRemovedIdentities().add(entity.getIdentity());
    linkingResults.updateOtherEntityType(EntityType.FILE);
    linkingResults.addOtherEndpointEntity(entity);
    linkingResults.setDidLink(true);
  }

  /**
   * Builds one DF relation per entity type, linking the opExe with every id of that type in the
   * direction of the original relation. No propagator id or partial flag is set on these.
   */
  private Collection<Relation> createSplitDataFlowRelations(
      LinkingResults linkingResults, SparkDataFlowRelation sparkRelation) {
    Collection<Relation> newRels = Lists.newArrayList();
    // Splitting is only flagged after a second distinct type is recorded, so at least two keys are
    // present.
    Preconditions.checkArgument(linkingResults.getParticipatingEntities().keySet().size() > 1);
    for (Map.Entry<EntityType, Collection<Long>> entry :
        linkingResults.getParticipatingEntities().entrySet()) {
      DataFlowRelation df = DataFlowRelation.builder()
          .sourceSourceId(sparkRelation.getSourceSourceId())
          .targetSourceId(sparkRelation.getTargetSourceId())
          .sourceSourceType(sparkRelation.getSourceSourceType())
          .targetSourceType(sparkRelation.getTargetSourceType())
          .sourceType(
              sparkRelation.isSparkEp1() ? EntityType.OPERATION_EXECUTION : entry.getKey())
          .targetType(
              sparkRelation.isSparkEp1() ? entry.getKey() : EntityType.OPERATION_EXECUTION)
          .sourceIds(sparkRelation.isSparkEp1() ?
              ImmutableList.of(sparkRelation.getSparkOpExeId()) : entry.getValue())
          .targetIds(
              sparkRelation.isSparkEp1() ? entry.getValue() :
                  ImmutableList.of(sparkRelation.getSparkOpExeId()))
          .id(context.getSequenceGenerator().getNextRelationId())
          .extractorRunId(context.getExtractorRunId()).build();
      newRels.add(df);
    }
    return newRels;
  }


  /**
   * Per-relation accumulator filled by the handle methods and read by updateRelations.
   */
  protected static class LinkingResults {
    private final Collection<Relation> newRelations;
    private final Collection<Relation> updatedRelations;
    private final Set<Long> resolvedIds;
    private final Set<String> removedIdentities;
    /**
     * Holds the first entity type recorded; later types are only compared against it.
     */
    private EntityType otherEndpointEntityType = null;
    /**
     * Resolved ids grouped by entity type; used to build split relations.
     */
    private Map<EntityType, Collection<Long>> participatingEntities = Maps.newHashMap();
    private boolean splitOriginalRelation;
    // Variable which keeps track if linking was successful or not. It helps skip updating status
    // flag for relations.
    private boolean didLink;

    public LinkingResults() {
      this.newRelations = Lists.newArrayList();
      this.updatedRelations = Lists.newArrayList();
      this.resolvedIds = Sets.newHashSet();
      this.removedIdentities = Sets.newHashSet();
      splitOriginalRelation = false;
      didLink = false;
    }

    public Map<EntityType, Collection<Long>> getParticipatingEntities() {
      return this.participatingEntities;
    }

    public boolean splitOriginalRelation() {
      return this.splitOriginalRelation;
    }

    public boolean didLink() {
      return this.didLink;
    }

    public void setDidLink(boolean didLink) {
      this.didLink = didLink;
    }

    public Collection<Relation> getNewRelations() {
      return newRelations;
    }

    public Collection<Relation> getUpdatedRelations() {
      return updatedRelations;
    }

    public Set<Long> getResolvedIds() {
      return resolvedIds;
    }

    public Set<String> getRemovedIdentities() {
      return removedIdentities;
    }

    /**
     * Appends to the existing list for that type or starts a new one; duplicate ids are kept.
     */
    public void addOtherEndpointEntity(Entity entity) {
      if (participatingEntities.containsKey(entity.getType())) {
        participatingEntities.get(entity.getType()).add(entity.getId());
      } else {
        participatingEntities.put(entity.getType(), Lists.newArrayList(entity.getId()));
      }
    }

    /**
     * Example: TABLE then TABLE leaves no split; TABLE then FIELD sets the split flag, which stays
     * set, while the recorded type remains TABLE.
     */
    public void updateOtherEntityType(EntityType entityType) {
      if (otherEndpointEntityType == null) {
        otherEndpointEntityType = entityType;
      } else if (otherEndpointEntityType != entityType) {
        splitOriginalRelation = true;
      }
    }

    public EntityType getOtherEndpointEntityType() {
      // Throws NullPointerException if no entity type was recorded for this relation.
      Preconditions.checkNotNull(otherEndpointEntityType);
      return otherEndpointEntityType;
    }
  }


  /*
   * Class providing convenience accessors to the attributes of a spark lineage relation (Relations
   * that include a spark job as EP1 or EP2).
   */
  protected static class SparkDataFlowRelation {
    /**
     * True when EP1's source type is SPARK; any other EP1 source type places Spark on EP2.
     */
    private final boolean isSparkEp1;
    private final long sparkOpExeId;
    // Source id of spark job
    private final long sparkSourceId;
    private final long otherSourceId;
    private final Long operationEndTime;
    private final SourceType otherSourceType;
    // Unlinked identity of non-spark job endpoint.
    private final Collection<String> unlinkedIds;
    private final Relation relation;

    /**
     * All values are read once from the relation; the role getters depend only on isSparkEp1.
     */
    SparkDataFlowRelation(Relation relation) {
      this.relation = relation;
      this.isSparkEp1 = relation.getEndPointSourceType(Relation.RelationshipRole.ENDPOINT1)
          .equals(SourceType.SPARK);
      this.sparkOpExeId = relation.getEndPointId(getSparkRole());
      this.sparkSourceId = relation.getEndPointSourceId(getSparkRole());
      // Taken from the non-Spark side, which is where the unresolved identities sit.
      this.unlinkedIds = relation.getUnlinkedEndPointIds(getOtherRole());
      this.otherSourceId = relation.getEndPointSourceId(getOtherRole());
      this.otherSourceType = relation.getEndPointSourceType(getOtherRole());
      this.operationEndTime = relation.getOperationEndTime();
    }

    public long getOtherSourceId() {
      return this.otherSourceId;
    }

    public Long getOperationEndTime() {
      return operationEndTime;
    }

    public boolean isSparkEp1() {
      return this.isSparkEp1;
    }

    public long getSparkOpExeId() {
      return this.sparkOpExeId;
    }

    /**
     * Source and target follow data direction: with Spark on EP1 the Spark side is the source,
     * otherwise the other side is.
     */
    public long getSourceSourceId() {
      return (this.isSparkEp1) ? this.sparkSourceId : this.otherSourceId;
    }

    public long getTargetSourceId() {
      return (this.isSparkEp1) ? this.otherSourceId : this.sparkSourceId;
    }

    public Collection<String> getUnlinkedIds() {
      return this.unlinkedIds;
    }

    public SourceType getUnlinkedSourceType() {
      return this.otherSourceType;
    }

    public Relation getUnlinkedRelation() {
      return this.relation;
    }

    public Relation.RelationshipRole getSparkRole() {
      return this.isSparkEp1 ? Relation.RelationshipRole.ENDPOINT1 : Relation.RelationshipRole
          .ENDPOINT2;
    }

    public Relation.RelationshipRole getOtherRole() {
      return this.isSparkEp1 ? Relation.RelationshipRole.ENDPOINT2 : Relation.RelationshipRole
          .ENDPOINT1;
    }

    public SourceType getSourceSourceType() {
      // SPARK is fixed for the Spark side; the other side reports the source type stored on the
      // relation.
      return this.isSparkEp1 ? SourceType.SPARK : this.otherSourceType;
    }

    public SourceType getTargetSourceType() {
      return this.isSparkEp1 ? this.otherSourceType : SourceType.SPARK;
    }
  }
}
