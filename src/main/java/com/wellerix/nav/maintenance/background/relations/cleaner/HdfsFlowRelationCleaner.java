/*
 * Cleans up DATA_FLOW and CONTROL_FLOW relations that have at least one HDFS endpoint.
 * makeRelationsQuery describes the candidates, and processRelations sorts each batch by which role
 * is HDFS. Relations with both ends on HDFS go through two singleton passes: the source pass runs
 * first, then the target pass runs on whatever the source pass returned. Relations with one HDFS
 * end get a single multiple-endpoint pass on that end.
 */
package com.wellerix.nav.maintenance.background.relations.cleaner;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Removes orphaned DATA_FLOW/CONTROL_FLOW relations with both or one endpoints
 * of source type HDFS.
 */
public class HdfsFlowRelationCleaner extends AbstractOrphanedRelationCleaner {

  /**
   * Public constant returned by getTaskKey as this cleaner's task identifier.
   */
  public static final String ORPHANED_HDFS_FLOW_RELATIONS_CLEANER_TASK
          = "ORPHANED_HDFS_FLOW_RELATIONS_CLEANER";

  /**
   * Package-private, so instances are created from inside this package, as
   * OrphanedRelationsTaskFactory does; every size is passed straight to the base class.
   */
  HdfsFlowRelationCleaner(RelationManagerFactory rmf,
                          ElementManagerFactory emf,
                          ExtractorStateStore store,
                          long solrBatchSize, long commitBatchSize, int dataRangeSize) {
    super(rmf, emf, store, solrBatchSize, commitBatchSize, dataRangeSize);
  }

  @Override
  protected void processRelations(List<Relation> relationsBatch, ElementManager em) {
    // Each relation lands in at most one of the three lists, so sizing all three to the batch size
    // means none of them has to grow.
    List<Relation> relationsBothHdfs = Lists.newArrayListWithCapacity(relationsBatch
            .size());
    List<Relation> relationsSourceHdfs = Lists.newArrayListWithCapacity(relationsBatch
            .size());
    List<Relation> relationsTargetHdfs = Lists.newArrayListWithCapacity(relationsBatch
            .size());
    // A relation where neither role reports HDFS matches no branch and is left untouched here;
    // e.g. a batch of (HDFS,HDFS), (HDFS,other) and (other,HDFS) fills the both, source and target
    // lists with one relation each.
    for (Relation relation : relationsBatch) {
      boolean isSourceHdfs = relation.getEndPointSourceType(Relation.RelationshipRole.SOURCE)
              == SourceType.HDFS;
      boolean isTargetHdfs = relation.getEndPointSourceType(Relation.RelationshipRole.TARGET)
              == SourceType.HDFS;
      // we have both of the endpoints of type HDFS
      if (isSourceHdfs && isTargetHdfs) {
        relationsBothHdfs.add(relation);
      } else if (isSourceHdfs) {
        relationsSourceHdfs.add(relation);
      } else if (isTargetHdfs) {
        relationsTargetHdfs.add(relation);
      }
    }

    /*
     for both endpoints HDFS, we first process them as singleton source end points.
     The relations which were not deleted are then processed again as singleton
     target end points.
    */
    List<Relation> relationsNotDeleted = processSingletonEp(relationsBothHdfs,
            Relation.RelationshipRole.SOURCE, em);
    // Runs after the source pass and only on the list that pass returned, so a relation already
    // handled through its source end is not checked again through its target end.
    processSingletonEp(relationsNotDeleted, Relation.RelationshipRole.TARGET, em);

    // One-sided relations use the multiple-endpoint variant on whichever role is HDFS; the other
    // endpoint is not examined.
    processMultipleEp(relationsSourceHdfs, Relation.RelationshipRole.SOURCE, em);
    processMultipleEp(relationsTargetHdfs, Relation.RelationshipRole.TARGET, em);
  }

  @Override
  protected Filter makeRelationsQuery() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Either endpoint slot being HDFS is enough to match; the per-role checks in processRelations
    // decide how each fetched relation is handled.
    return q.type.in(Relation.RelationshipType.DATA_FLOW, Relation.RelationshipType.CONTROL_FLOW)
            .and(q.endpoint1SourceType
                    .eq(SourceType.HDFS).or(q.endpoint2SourceType.eq(SourceType.HDFS)));
  }

  @Override
  protected String getTaskKey() {
    return ORPHANED_HDFS_FLOW_RELATIONS_CLEANER_TASK;
  }
}
