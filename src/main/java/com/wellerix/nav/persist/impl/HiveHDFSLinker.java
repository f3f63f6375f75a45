package com.wellerix.nav.persist.impl;

import com.wellerix.nav.core.model.DeploymentType;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.utils.LinkerUtils;
import com.wellerix.nav.utils.SharedRDSHDFSLinkerException;
import com.wellerix.nav.utils.SourcePredicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linker class to link Hive / Impala entities to HDFS entities.
 *
 * For on-premises deployments the HDFS entities are resolved inline. Otherwise the relations are updated to point
 * to transitive HDFS entities. Relations of shared RDS tables that cannot be resolved to a single HDFS location
 * are deleted.
 */
class HiveHDFSLinker extends AbstractFSLinker {
  private static final Logger LOG = LoggerFactory.getLogger(HiveHDFSLinker.class);
  // The following is the set of source IDs mapped to "on-premises" HDFS clusters.
  private final Set<Long> onPremHdfsSourceIds;
  private final DeploymentType deploymentType;

  public HiveHDFSLinker(LinkerContext context, Set<Long> onPremHdfsSourceIds, DeploymentType deploymentType) {
    super(context);
    this.onPremHdfsSourceIds = onPremHdfsSourceIds;
    this.deploymentType = deploymentType;
  }

  /**
   * Endpoint-1 relations are never queried by source type.
   */
  @Override
  protected Filter getEp1QueryForSourceType() {
    return null;
  }

  @Override
  protected Filter getEp2QueryForSourceType() {
    // Only query by source type when this linker runs for an HDFS source.
    if (!SourceType.HDFS.equals(context.getSource().getSourceType())) {
      return null;
    }
    return LinkerUtil.addClusterTypeFilter(linkerDao.getHiveToHdfsQuery(), onPremHdfsSourceIds, false, deploymentType);
  }

  @Override
  protected Filter getEp1QueryForSourceId() {
    if (SourceType.HDFS.equals(context.getSource().getSourceType())) {
      return null;
    }
    return LinkerUtil.addClusterTypeFilter(linkerDao.getLogicalPhysicalSourceToHDFS(context.getSource()), onPremHdfsSourceIds, false, deploymentType);
  }

  @Override
  protected Filter getEp2QueryForSourceId() {
    // only handle one side
    return null;
  }

  @Override
  protected int updateRelations(Iterable<? extends Relation> relations) {
    // Counts only relations resolved inline on premises. Transient-cluster rewrites and deletions
    // are not counted.
    int modifiedRelations = 0;
    Collection<Relation> updatedRelations = Lists.newArrayList();
    for (Relation relation : relations) {
      Collection<String> fsEntityIds = relation.getUnlinkedEndPointIds(Relation.RelationshipRole.PHYSICAL);
      if (!Iterables.isEmpty(fsEntityIds)) {
        if (deploymentType == DeploymentType.ONPREMISES) {
          // In on-premises mode, resolve the fs resource inline.
          try {
            // The always-true predicate accepts an entity from any HDFS source.
            FsEntityIds resolvedEntityIds = resolveFsEntities(fsEntityIds, SourcePredicates.getAlwaysTruePredicate());

            // Relations with nothing resolved are left unchanged and stay unlinked.
            if (resolvedEntityIds != null && resolvedEntityIds.hasResolvedEntities()) {
              modifiedRelations++;
              updatedRelations.add(buildUpdatedRelation(relation, resolvedEntityIds.fsEntities, resolvedEntityIds.fsSource.getId()));
            }
          } catch (SharedRDSHDFSLinkerException e) {
            // Tables of a shared RDS cannot be linked to the correct HDFS entity, so the relation is deleted.
            LOG.warn("Shared RDS tables backed by HDFS. Navigator will delete these relations.");
            // Deletion happens immediately, while updates are written together at the end.
            linkerDao.deleteRelationById(relation.getId());
          }
        } else {
          // Otherwise update hive / impala relations to point to the hdfs transitive entity.
          Relation updatedRelation = TransientClusterHDFSOperationExecRelationBuilder.getUpdatedRelation(context, relation, Relation.RelationshipRole.ENDPOINT2, fsEntityIds);
          updatedRelations.add(updatedRelation);
        }
      }
    }
    linkerDao.update(updatedRelations);
    return modifiedRelations;
  }

  @Override
  protected Source getSource(String fsEntityId) {
    return LinkerUtils.getHDFSSource(context, fsEntityId);
  }

  @Override
  protected Collection<String> getIdentities(Source source, String fsEntityPath) {
    return ImmutableList.of(LinkerUtils.getHDFSIdentity(source, fsEntityPath));
  }

  /**
   * hdfsSrcIdentity is the resolved HDFS source id. The resolved ids replace endpoint 2, the
   * unlinked ids are cleared, and the relation is stamped with the current extractor run.
   */
  private Relation buildUpdatedRelation(Relation relation, Collection<Entity> fsEntities, Long hdfsSrcIdentity) {
    Collection<Long> physicalIds = Sets.newHashSet();
    for (Entity fsEntity : fsEntities) {
      physicalIds.add(fsEntity.getId());
    }
    return relation
        .cloneBuilder()
        .ep2Ids(physicalIds)
        .ep2SourceId(hdfsSrcIdentity)
        .unlinkedEp2Ids(Collections.<String>emptyList())
        .isUnlinked(false)
        .extractorRunId(context.getExtractorRunId())
        .build();
  }
}
