package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.pushextractor.PushExtractorDao;
import com.wellerix.nav.pushextractor.spark.model.SparkOperation;
import com.wellerix.nav.pushextractor.spark.model.SparkOperationExecution;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for common parsing of Spark lineage graph. Agnostic
 * of the protocol in which the graph was received.
 */
public abstract class SparkLineageProcessor {

  private static final Logger LOG = LoggerFactory
      .getLogger(SparkLineageProcessor.class);
  protected SparkLineageGraph graph;
  protected SparkPushExtractorContext context;
  protected PushExtractorDao dao;

  public SparkLineageProcessor(SparkLineageGraph graph,
      SparkPushExtractorContext context, PushExtractorDao dao) {
    this.graph = graph;
    this.dao = dao;
    this.context = context;
  }

  /**
   * Specific handling of the part of graph. Throws
   * SparkSourceNotYetExtractedException is any of the source entities
   * for lineage are not yet extracted.
   * @param sparkLineageGraph The Spark lineage graph (or part of it)
   * @param sparkOperationExecution SparkOperationExecution entity corresponding
   *                                to this graph
   * @param relsToPersist To update with input, output relations
   * @return true if there's an update to the SparkOperationExecution
   * @throws SparkSourceNotYetExtractedException
   * @see SparkSourceNotYetExtractedException
   */
  abstract boolean specificProcessing(SparkLineageGraph
      sparkLineageGraph, SparkOperationExecution sparkOperationExecution,
      ImmutableList.Builder<Relation> relsToPersist)
      throws SparkSourceNotYetExtractedException;

  /**
   * Entities and relations are collected first and persisted together at the end, so an exception
   * from specificProcessing, such as SparkSourceNotYetExtractedException, leaves nothing written
   * for this graph.
   */
  void process() throws SparkSourceNotYetExtractedException {
    ImmutableList.Builder<Relation> relsToPersist = ImmutableList.builder();
    ImmutableList.Builder<Entity> entitiesToPersist = ImmutableList.builder();

    Pair<Boolean, SparkOperation> sparkOperation = SparkPushExtractorUtil.
        createOrFindSparkOperation(graph, dao, context);
    // getValue0 is true when the operation already existed; only a newly created one is queued.
    if(!sparkOperation.getValue0()) {
      entitiesToPersist.add(sparkOperation.getValue1());
    }

    Pair<Boolean, SparkOperationExecution> sparkOperationExecution =
        SparkPushExtractorUtil.createOrFindSparkOperationExecution(graph, dao,
            context);
    // The operation-to-execution link is created only along with a new execution, so an execution
    // that already existed gets no new link.
    if (!sparkOperationExecution.getValue0()) {
      entitiesToPersist.add(sparkOperationExecution.getValue1());
      relsToPersist.add(SparkPushExtractorUtil.createIORelBetweenOpAndOpExe(
          context, sparkOperation.getValue1(), sparkOperationExecution.getValue1()));
    }

    boolean wasSparkOpExeChanged = specificProcessing(graph,
        sparkOperationExecution.getValue1(), relsToPersist);
    // A new execution is already queued above; adding it only when it existed and changed keeps it
    // from being persisted twice.
    if(wasSparkOpExeChanged && sparkOperationExecution.getValue0()){
      entitiesToPersist.add(sparkOperationExecution.getValue1());
    }

    // Entities are persisted before the relations that point to them, and both are then flushed
    // and soft-committed.
    dao.persistEntities(entitiesToPersist.build());
    dao.persistRelations(relsToPersist.build());
    dao.flush();
    dao.softCommit();
  }

  /**
   * Given a set of EndPoint IDs and another epLongId, find out
   * the EndPoint IDs for which relation doesn't exist. Both unlinked
   * and linked relations are taken into account.
   */
  public Set<String> getEpIdentitiesForMissingRelations(
      Collection<String> epIdentities,
      long epLongId, Relation.RelationshipRole stringIdRole) {
    // the set of EPs that need to be checked.
    Set<String> missing = Sets.newHashSet(epIdentities);
    RelationManager rm = dao.getRm();

    // First pass covers unlinked DATA_FLOW relations that still hold string identities.
    // stringIdRole is the end holding the identities being checked, and epLongId is matched on the
    // opposite end.
    RelationsQuery relationsQuery = SolrQueryBuilder.fromRelations();
    Filter query;
    if (stringIdRole.equals(Relation.RelationshipRole.ENDPOINT2)) {
      query = relationsQuery.endpoint2Ids.in(epIdentities)
          .and(relationsQuery.ep1Ids.eq(epLongId));
    } else {
      query = relationsQuery.endpoint1Ids.in(epIdentities)
          .and(relationsQuery.ep2Ids.eq(epLongId));
    }
    query = query.and(relationsQuery.type.eq(Relation.RelationshipType.DATA_FLOW))
        .and(relationsQuery.unlinked.isTrue());

    Iterable<? extends Relation> relations = rm.query(query);
    for (Relation r : relations) {
      // Do not consider string ids where relation exists
      missing.removeAll(r.getUnlinkedEndPointIds(stringIdRole));
    }

    // entities of the EPs being checked, for linked relations
    Set<? extends Entity> epEntities = dao.findByIds(epIdentities);
    // If no identity resolves to an entity, no linked relation can exist, so the unlinked pass is
    // final.
    if(epEntities.isEmpty()) {
      return missing;
    }
    Map<Long, Entity> epMap = Maps.newHashMap();
    for(Entity e: epEntities) {
      epMap.put(e.getId(), e);
    }

    // Second pass covers linked DATA_FLOW relations, matched by entity id and mapped back to
    // identities. For example, checking {a, b, c} when an unlinked relation names a and a linked
    // relation reaches b's entity leaves {c}.
    if (stringIdRole.equals(Relation.RelationshipRole.ENDPOINT2)) {
      query = relationsQuery.ep2Ids.in(epMap.keySet())
          .and(relationsQuery.ep1Ids.eq(epLongId));
    } else {
      query = relationsQuery.ep1Ids.in(epMap.keySet())
          .and(relationsQuery.ep2Ids.eq(epLongId));
    }
    query = query.and(relationsQuery.type.eq(Relation.RelationshipType.DATA_FLOW))
        .and(relationsQuery.unlinked.isFalse());
    relations = rm.query(query);
    for(Relation r: relations) {
      // epId holds the endpoint on stringIdRole's side, which may be endpoint 1.
      for(Long epId: r.getEndPointIds(stringIdRole)) {
        Entity ent = epMap.get(epId);
        if(ent != null) {
          missing.remove(ent.getIdentity());
        } else {
          LOG.debug("Linked Spark relation {} missing", epId);
        }
      }
    }
    return missing;
  }

  public boolean isLocalSourceType(SparkParticipant sparkParticipant) {
    return sparkParticipant.getDataSourceType().equals(SourceType.LOCAL);
  }

}
