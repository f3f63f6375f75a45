/*
 * Links MapReduce, YARN and Spark operation executions with HDFS file-system entities. The four
 * query methods build Solr relation filters and narrow them to on-premises or transient clusters
 * through LinkerUtil.addClusterTypeFilter. ProcessSourcePredicate decides whether an entity is
 * linked or unlinked by comparing the extractor's last transaction time with the job's end time.
 * propagateRelation copies a relation from directories down to their children in batches, with
 * ChildrenQueryHandler choosing which children to follow. Relation updates are delegated to a
 * builder that is picked once from the deployment type.
 */
package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.OperationExecution;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.hdfs.extractor.HdfsExtractorState;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.mapreduce.model.JobExecution;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.utils.BatchIterator;
import com.wellerix.nav.utils.LinkerUtils;
import com.wellerix.nav.utils.SourcePredicate;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linker for MapReduce.
 */
class MRHdfsLinker extends AbstractMRLinker {

  private final static Logger LOG = LoggerFactory.getLogger(MRHdfsLinker.class);


  /**
   * Per-linker cache from source id to extractor state, filled lazily by
   * LinkerUtil.getLastKnownTransactionTime. A state that loads as null is stored as null, so get
   * returns null for it again and the state is reloaded on every call.
   */
  private final Map<Long, HdfsExtractorState> srcIdToExtractorState;
  private final LinkerUtil util;
  private final RelationUpdateHandler updateHandler;
  private final Set<Long> onPremHdfsSourceIds;
  private final DeploymentType deploymentType;

  public MRHdfsLinker(LinkerContext context,
      Set<Long> onPremHdfsSourceIds, DeploymentType deploymentType) {
    super(context);
    this.srcIdToExtractorState = Maps.newHashMap();
    this.util = new LinkerUtil();
    this.deploymentType = deploymentType;
    // deploymentType must be assigned before this line because isOnPrem reads it. The handler
    // choice is fixed for the life of the linker.
    this.updateHandler = isOnPrem() ? new OnPremClusterHDFSOperationExecRelationBuilder(context) :
        new TransientClusterHDFSOperationExecRelationBuilder(context);

    // Hands the handler a reference back to this linker so that relation updates can call into it.
    updateHandler.setLinker(this);
    // these are those named hdfs sources under nameservices
    // that qualify for processing into the graph.
    this.onPremHdfsSourceIds = onPremHdfsSourceIds;
  }

  @Override
  protected boolean updateRelation(Relation r) {
    return this.updateHandler.updateRelation(r);
  }

  @Override
  protected Filter getEp1QueryForSourceType() {
    // Type-based queries apply only when the linked source is HDFS; for any other source this
    // returns null. Here HDFS is endpoint 1, so isHdfsEp1 is true.
    if (!SourceType.HDFS.equals(context.getSource().getSourceType())) return null;
    // With on-prem ids {5} and ONPREMISES, a relation whose ep1 source is 5 fails the inner "not
    // in set and not null" test, and the negation keeps it; source 7 passes the inner test, so it
    // is dropped. TRANSIENT keeps 7 and drops 5.
    return LinkerUtil.addClusterTypeFilter(linkerDao.getHdfsToSourceTypes(
        SourceType.MAPREDUCE, SourceType.YARN, SourceType.SPARK), onPremHdfsSourceIds, true, deploymentType);
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    if (!SourceType.HDFS.equals(context.getSource().getSourceType())) return null;
    return LinkerUtil.addClusterTypeFilter(linkerDao.getSourceTypesToHdfs(
        SourceType.MAPREDUCE, SourceType.YARN, SourceType.SPARK), onPremHdfsSourceIds, false, deploymentType);
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    // Id-based queries apply only to non-HDFS sources. In a data flow into HDFS, HDFS is endpoint
    // 2, so isHdfsEp1 is false; the flow out of HDFS below uses true.
    if (SourceType.HDFS.equals(context.getSource().getSourceType())) return null;
    return LinkerUtil.addClusterTypeFilter(linkerDao.getMrDataFlowToHdfs(context.getSource()), onPremHdfsSourceIds, false, deploymentType);
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    if (SourceType.HDFS.equals(context.getSource().getSourceType())) return null;
    return LinkerUtil.addClusterTypeFilter(linkerDao.getMrDataFlowFromHdfs(context.getSource()), onPremHdfsSourceIds, true, deploymentType);
  }

  public Set<Long> getOnPremHdfsSourceIds() {
    return onPremHdfsSourceIds;
  }

  public DeploymentType getDeploymentType() {
    return deploymentType;
  }

  private boolean isOnPrem() {
    return DeploymentType.ONPREMISES == this.deploymentType;
  }
  /**
   * Returns the HDFS source that is associated with the FS Entity with the specified
   * identity.
   * @param fsEntityId The identity of the entity whose source is required.
   * @return The HDFS source that is associated with the FS Entity with the specified
   * identity.
   */
  @Override
  protected Source getSource(String fsEntityId) {
    return LinkerUtils.getHDFSSource(context, fsEntityId);
  }

  @Override
  protected Collection<String> getIdentities(Source source, String fsEntityPath) {
    return ImmutableList.of(LinkerUtils.getHDFSIdentity(source, fsEntityPath));
  }

  @Override
  protected SourcePredicate getProcessSourcePredicate(OperationExecution operationExecution) {
    return new ProcessSourcePredicate(operationExecution);
  }

  @Override
  protected void createUnlinkedRelations(Relation relation,
         AbstractFSLinker.FsEntityIds resolvedFsEntityIds, Relation.RelationshipRole fsRole) {}

  /**
   * Turns raw endpoint ids into normalised "prefix##path" ids, possibly several per input id,
   * depending on what getSplitPaths returns.
   */
  @Override
  protected Iterable<String> splitOnComma(Iterable<String> endPointIds) {
    List<String> allEndPointIds = Lists.newLinkedList();
    for (String endPointId : endPointIds) {
      // Filter out known wildcards ({}).
      if (endPointId.contains("{")) continue;
      String idParts[] = HdfsIdGenerator.getFsIdParts(endPointId);

      // An id without a path part after splitting is dropped, not passed on.
      if (idParts.length < 2) continue; // only valid if path is specified.
      Iterable<String> paths = getSplitPaths(idParts[1]);
      for (String path : paths) {
        // Reduce any occurrences of repeated slashes.
        path = path.replaceAll("//+", "/");
        allEndPointIds.add(idParts[0] + "##" + path);
      }
    }
    return allEndPointIds;
  }

  @Override
  protected Relation.RelationshipRole getRelationshipRole(Relation relation) {
    // Assumes one endpoint is HDFS: if the SOURCE endpoint is HDFS, that role is returned,
    // otherwise HDFS is taken to be the TARGET.
    SourceType sourceType = relation.getEndPointSourceType(Relation.RelationshipRole.SOURCE);
    return SourceType.HDFS.equals(sourceType) ? Relation.RelationshipRole.SOURCE :
        Relation.RelationshipRole.TARGET;
  }

  /**
   * Determines whether or not to create a linked versus unlinked HDFS entity.
   */
  private class ProcessSourcePredicate implements SourcePredicate {
    private final OperationExecution opExec;

    public ProcessSourcePredicate(OperationExecution opExec) {
      this.opExec = opExec;
    }

    @Override
    public boolean apply(Source source, String fsEntityId) {
      // The comparison is strict, so equal times give an unlinked entity. With end 1000 and
      // transaction time 1000, this returns false; transaction time 1001 returns true.
      long endTime = opExec.getEnded().getMillis();
      long transactionTime = util.getLastKnownTransactionTime(source.getId(),
          context, srcIdToExtractorState);
      // Link only if the last known transaction time is after the end time of the opexec;
      // otherwise an unlinked entity is created.
      if (transactionTime > endTime) {
        return true;
      } else {
        LOG.debug("Ignoring linking of {} because transaction time is prior to end time", opExec.getIdentity());
        return false;
      }
    }
  }

  @Override
  protected void propagateRelation(Relation relation, OperationExecution opExec, Collection<Entity> fsEntities,
      Long nonFsEntityId, Relation.RelationshipRole fsRole) {
    Instant startTime = opExec.getStarted();
    Instant endTime = opExec.getEnded();
    // Throws IllegalStateException unless the end is strictly after the start, so zero-length
    // executions are rejected before any query runs.
    Preconditions.checkState(endTime.isAfter(startTime));

    BatchIterator.QueryHandler<Entity, Entity, String> handler = getHandler(linkerDao, fsRole, opExec);
    // The iterator starts from the given HDFS entities and uses the handler to expand them batch
    // by batch.
    BatchIterator<Entity, Entity, String> batchedIterator =
        new BatchIterator<Entity, Entity, String>(1000, fsEntities, handler, true,
            context.getNumParentsInBatch());

    // The loop ends when next returns an empty collection. Each batch of child identities is
    // loaded, turned into propagated relations against the non-FS entity and saved before the next
    // batch is fetched.
    for (Collection<String> newChildren = batchedIterator.next();
         !newChildren.isEmpty();
         newChildren = batchedIterator.next()) {
      Collection<? extends Entity> childrenEntities = context.getEm().findByIds(newChildren);
      Collection<Relation> propagatedRelation = buildPropagatedRelation(childrenEntities,
          nonFsEntityId, relation, fsRole);
      linkerDao.save(propagatedRelation);
    }
  }

  @VisibleForTesting
  protected BatchIterator.QueryHandler<Entity, Entity, String> getHandler(LinkerDao linkerDao, Relation.RelationshipRole hdfsRole,
      OperationExecution opExec) {
    return new ChildrenQueryHandler(linkerDao, hdfsRole, opExec);
  }

  @VisibleForTesting
  protected static class ChildrenQueryHandler implements BatchIterator.QueryHandler<Entity, Entity, String> {

    private final LinkerDao linkerDao;
    private final Instant startTime;
    private final Instant endTime;
    private final Relation.RelationshipRole role;
    private final boolean traverseRecursively;

    public ChildrenQueryHandler(LinkerDao linkerDao, Relation.RelationshipRole role,
        OperationExecution opExec) {
      this.linkerDao = linkerDao;
      this.startTime = opExec.getStarted();
      this.endTime = opExec.getEnded();
      this.role = role;
      // Children are followed past the first level when the job reads its input recursively, or
      // whenever HDFS is the TARGET of the relation.
      this.traverseRecursively = (opExec instanceof JobExecution &&
          ((JobExecution) opExec).isInputRecursive()) ||
          role == Relation.RelationshipRole.TARGET;
    }

    @Override
    public Collection<Entity> executeQuery(Collection<Entity> currentEntities) {
      Collection<Long> currentEntityIds = Sets.newHashSetWithExpectedSize(currentEntities.size());
      for (Entity e : currentEntities) {
        currentEntityIds.add(e.getId());
      }
      // Looks up the FS entities under the given parents that were active between the job's start
      // and end for this role. Only parent ids are passed, so duplicate parents collapse in the
      // set.
      return linkerDao.getActiveFsEntities(currentEntityIds, startTime, endTime, role, EntityType.DIRECTORY);
    }

    @Override
    public List<String> filterResults(Collection<Entity> currentEntities) {
      List<String> returnList = Lists.newArrayListWithCapacity(currentEntities.size());
      for (Entity e : currentEntities) {
        // Only non-directory children are emitted as identities to be linked; directories are
        // never linked directly here.
        if (e.getType() != EntityType.DIRECTORY) {
          returnList.add(e.getIdentity());
        }
      }
      return returnList;
    }

    @Override
    public List<Entity> transformElements(Collection<Entity> currentEntities) {
      // Without recursion, no directories are handed back for expansion, so traversal stops after
      // the first level of children.
      if (!traverseRecursively) {
        return Collections.emptyList();
      }
      List<Entity> returnList = Lists.newArrayListWithCapacity(currentEntities.size());
      for (Entity e : currentEntities) {
        // Directories returned here become the parents queried in a later round of the iterator.
        if (e.getType() == EntityType.DIRECTORY) {
          returnList.add(e);
        }
      }
      return returnList;
    }

  }

}
