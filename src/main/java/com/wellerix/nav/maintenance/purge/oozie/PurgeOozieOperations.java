package com.wellerix.nav.maintenance.purge.oozie;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.maintenance.purge.common.PurgeCumulativeMetrics;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.google.common.base.Functions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delete oozie operations from solr.
 * Also remove their instance_of rels, and remove any oozie op
 * executions that belong to these deleted oozie ops.
 */
public class PurgeOozieOperations {

  private final Set<Long> oozieOps;
  private final ElementManager em;
  private final RelationManager rm;
  private final PurgeCumulativeMetrics purgeCumulativeMetrics;
  private final MaintenanceHistory.Stage uberStage;

  private final static Logger LOG = LoggerFactory.getLogger(PurgeOozieOperations.class);

  /**
   * The set is stored without copying. deleteOozieOpOpExecs removes ids from it, so the caller's
   * set shrinks as well.
   */
  public PurgeOozieOperations(Set<Long> oozieOps, PurgeCumulativeMetrics purgeCumulativeMetrics,
                              MaintenanceHistory.Stage uberStage,
                              ElementManager em, RelationManager rm) {
    this.oozieOps = oozieOps;
    this.uberStage = uberStage;
    this.purgeCumulativeMetrics = purgeCumulativeMetrics;
    this.em = em;
    this.rm = rm;
  }

  /**
   * There is an instance of relation between oozie operation executions and oozie operations.
   * Here, we fetch all the instance_of relations where these deleted oozie operations are the
   * endpoint1, and then delete these relations along with the corresponding oozie operation
   * executions which are the endpoint2.
   */
  private void deleteOozieOpOpExecs() {
    // Find parent rels of the oozie ops
     RelationsQuery q = SolrQueryBuilder.fromRelations();
     Filter filter = q.type.eq(Relation.RelationshipType.PARENT_CHILD)
         .and(q.ep1Ids.in(oozieOps).terms());

    // An op that is the parent in any parent-child relation is kept, along with its executions.
    // Only ops without children go on to deletion.
    Iterator<? extends Relation> pcRelsItr = rm.query(filter).iterator();
    // If there are oozie ops which are parents of any other entities, then
    // remove them from the set of oozieOps to delete.
    while (pcRelsItr.hasNext()) {
      Relation relation = pcRelsItr.next();
      oozieOps.removeAll(relation.getEndPointIds(Relation.RelationshipRole.PARENT));
    }

    // If every op has children, nothing is queried, deleted or counted.
    if (!oozieOps.isEmpty()) {
      RelationsQuery ioQuery = SolrQueryBuilder.fromRelations();
      Filter ioFilter = ioQuery.type.eq(Relation.RelationshipType.INSTANCE_OF)
          .and(ioQuery.ep1Ids.in(oozieOps).terms());

      Iterator<? extends Relation> ioRelsItr = rm.query(ioFilter).iterator();
      // Sets keep an execution or relation from being counted twice when it shows up in several
      // instance_of relations.
      Set<Long> oozieOpExecsToDel = Sets.newHashSet();
      Set<Long> ioRelsToDel = Sets.newHashSet();

      while (ioRelsItr.hasNext()) {
        Relation relation = ioRelsItr.next();
        ioRelsToDel.add(relation.getId());
        oozieOpExecsToDel.addAll(relation.getEndPointIds(Relation.RelationshipRole.ENDPOINT2));
      }
      Set<Long> allOpsAndOpExecsToDel = Sets.newHashSet();
      allOpsAndOpExecsToDel.addAll(oozieOpExecsToDel);
      // Ops without instance_of relations are still deleted here. The entity metric counts ops and
      // executions together.
      allOpsAndOpExecsToDel.addAll(oozieOps);
      // stage 1- delete all the oozieops & corresponding oozie op executions.
      Filter deleteQuery = SolrQueryBuilder.fromEntities().id.in(allOpsAndOpExecsToDel).terms();
      em.deleteByQuery(deleteQuery.getQueryString());

      // stage 2-delete all the io rels.
      rm.deleteByIds(FluentIterable.from(ioRelsToDel).transform(Functions.toStringFunction()).toSet());

      // Commits happen only after both the entity and the relation deletions have been issued.
      rm.commit(true);
      em.commit(true);

      // update our metrics
      purgeCumulativeMetrics.addRelationsDeleted(uberStage, ioRelsToDel.size());
      purgeCumulativeMetrics.addEntitiesDeleted(uberStage, allOpsAndOpExecsToDel.size());
    }
  }

  /**
   * This method performs the purge operations.
   * First, it finds the oozie operation executions associated with these oozie ops if they have any
   * and deletes these op execs.
   */
  public void purge() {
    deleteOozieOpOpExecs();
  }
}
