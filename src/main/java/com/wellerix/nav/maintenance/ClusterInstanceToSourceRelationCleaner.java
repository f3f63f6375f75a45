/*
 * Removes relations that tie an on-prem cluster instance to sources whose cluster name differs
 * from that instance's cluster name, and does so once a search-index upgrade has completed.
 * onSolrUpgradeCompletion loads three things: the instance-to-cluster-name map, the on-prem
 * sources keyed by id and the instance-to-source relations. It passes all three to the checker and
 * hands any flagged relation ids to deleteRelations. Nothing is read or deleted when no on-prem
 * cluster instance exists, and nothing is deleted when no relation mismatches.
 */
package com.wellerix.nav.maintenance;

import static com.wellerix.nav.core.model.Relation.RelationshipRole.CHILD;
import static com.wellerix.nav.core.model.Relation.RelationshipRole.ENDPOINT1;
import static com.wellerix.nav.core.model.Relation.RelationshipRole.ENDPOINT2;
import static com.wellerix.nav.core.model.Relation.RelationshipRole.PARENT;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.AbstractNavInfraEventListener;
import com.wellerix.nav.events.NavInfraEventListener;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.utils.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This handler inspects cluster names in relations between cluster instances and
 * sources and removes the relations which are irrelevant. An irrelevant
 * relation is one which has cluster instances from one cluster and sources for
 * the other cluster.
 */
@Component
public class ClusterInstanceToSourceRelationCleaner
    extends AbstractNavInfraEventListener {

  private static final Logger LOG = LoggerFactory.getLogger(
      ClusterInstanceToSourceRelationCleaner.class);
  /**
   * Factory that opens a fresh RelationManager for each deletion batch.
   */
  private final RelationManagerFactory rmf;
  private final SourceManager sourceManager;
  private final ClusterManager clusterManager;

  @Autowired
  public ClusterInstanceToSourceRelationCleaner(RelationManagerFactory rmf,
      SourceManager sourceManager, ClusterManager clusterManager) {
    super(NavInfraEventListener.Level.ONE);
    this.rmf = rmf;
    this.sourceManager = sourceManager;
    this.clusterManager = clusterManager;
  }

  /**
   * Nothing happens at index start; the check runs only in onSolrUpgradeCompletion.
   */
  @Override
  public void onSolrStart() {
  }

  @Override
  public void onSolrUpgradeCompletion() {
    Map<Long, String> clusterInstanceId2ClusterNameMap
        = clusterManager.getOnPremClusterInstanceIdToClusterNameMap();
    // An empty map means there are no on-prem instances, so the method returns before it queries
    // sources or relations.
    if (clusterInstanceId2ClusterNameMap.isEmpty()) {
      LOG.info("There are no on prem cluster instances created yet.");
      return;
    }
    ImmutableSet<Long> onPremClusterInstanceIds
        = clusterManager.getOnPremClusterInstanceIds();
    Collection<Source> onPremSources = sourceManager.getOnPremSources();
    // Keys the on-prem sources by id so that each child end point of a relation can be looked up
    // directly; a later source with the same id overwrites an earlier entry.
    Map<Long, Source> sourceIdToSourceMap = Maps.newHashMap();
    for (Source source : onPremSources) {
      sourceIdToSourceMap.put(source.getId(), source);
    }
    // Relations are fetched only for the on-prem instance ids. The checker reads the PARENT end
    // point as the instance and the CHILD end points as sources.
    Iterable<? extends Relation> clusterInstanceToSourceRelations
        = sourceManager.getClusterInstanceToSourceRelations(
            onPremClusterInstanceIds);

    Set<Long> invalidRelations = getBadRelationIdsBetweenClusterInstanceAndSources(
        clusterInstanceId2ClusterNameMap, sourceIdToSourceMap, clusterInstanceToSourceRelations);
    if (invalidRelations.isEmpty()) {
      LOG.info("There are no invalid relations for deletion.", invalidRelations.size());
      return;
    }
    deleteRelations(invalidRelations);
  }

  /**
   * For each relation, compares the cluster name of its parent instance with the cluster name of
   * every child source. One mismatching child is enough to flag the relation, and the set keeps
   * its id once even if several children mismatch. For example, instance 7 named "alpha" with
   * child sources 11 ("alpha") and 12 ("beta") adds that relation's id. If both children were
   * "alpha", nothing would be added.
   */
  private Set<Long> getBadRelationIdsBetweenClusterInstanceAndSources(
      Map<Long, String> clusterInstanceId2ClusterNameMap,
      Map<Long, Source> sourceIdToSourceMap, Iterable<? extends Relation> clusterInstanceToSourceRelations) {
    Set<Long> invalidRelations = Sets.newHashSet();
    for (Relation clusterInstanceToSourcerelation: clusterInstanceToSourceRelations) {
      String msg = String.format("Validating the relation from ( id: %d type:%s) to "
              + " ( id: %d type:%s)" ,
          clusterInstanceToSourcerelation.getEndPointId(PARENT),
          clusterInstanceToSourcerelation.getEndPointType(PARENT).toString(),
          clusterInstanceToSourcerelation.getEndPointId(CHILD),
          clusterInstanceToSourcerelation.getEndPointType(CHILD));
      LOG.debug(msg);
      Long clusterInstanceId
          = clusterInstanceToSourcerelation.getEndPointId(PARENT);
      Collection<Long> sourceIds
          = clusterInstanceToSourcerelation.getEndPointIds(CHILD);
      // Each child id must be present in the on-prem source map, and both names must be non-null.
      // Otherwise a NullPointerException aborts the whole scan, so nothing is deleted on that run.
      for (Long sourceId : sourceIds) {
        String clusterNameFromSource
            = sourceIdToSourceMap.get(sourceId).getClusterName();
        String clusterNameFromClusterInstance
            = clusterInstanceId2ClusterNameMap.get(clusterInstanceId);
        Preconditions.checkNotNull(clusterNameFromSource);
        Preconditions.checkNotNull(clusterNameFromClusterInstance);
        // Names are compared with case-sensitive equals, so "Alpha" and "alpha" count as different
        // clusters.
        if (!clusterNameFromSource.equals(clusterNameFromClusterInstance)) {
          LOG.warn("Relation with id {} is not valid."
                  + " Cluster name '{}' on {} with id {} is different from that of the "
                  + "{}:{} with id {}: '{}'."
                  + "  The relation will be marked for deletion.",
              clusterInstanceToSourcerelation.getId(), clusterNameFromClusterInstance,
              clusterInstanceToSourcerelation.getEndPointType(ENDPOINT1), clusterInstanceId,
              clusterInstanceToSourcerelation.getEndPointSourceType(ENDPOINT2),
              clusterInstanceToSourcerelation.getEndPointType(ENDPOINT2),
              sourceId, clusterNameFromSource);
          invalidRelations.add(clusterInstanceToSourcerelation.getId());
        } else {
          LOG.info("Relation with id {} is valid."
                  + " Cluster name '{}' on {} with id {} and cluster name "
                  + "'{}'  on {}:{} with id {} are same.",
              clusterInstanceToSourcerelation.getId(), clusterNameFromClusterInstance,
              clusterInstanceToSourcerelation.getEndPointType(ENDPOINT1), clusterInstanceId,
              clusterNameFromSource, clusterInstanceToSourcerelation.getEndPointSourceType(ENDPOINT2),
              clusterInstanceToSourcerelation.getEndPointType(ENDPOINT2),
              sourceId);
        }
      }
    }
    return invalidRelations;
  }

  /**
   * Opens a new relation manager and deletes all flagged ids inside one begin/commit pair. The
   * Long ids are first mapped through Functions.toStringFunction and collected into a list.
   */
  private void deleteRelations(Set<Long> invalidRelations) {
    LOG.info("Deleting the invalid relations (total:{}) for on prem cluster instances.",
        invalidRelations.size());
    RelationManager relationsManager = rmf.createRelationManager();
    relationsManager.begin(true);
    relationsManager.deleteByIds(FluentIterable
        .from(invalidRelations)
        .transform(Functions.toStringFunction())
        .toList());
    relationsManager.commit(true);
  }
}
