/*
 * Cleans up PARENT_CHILD relations whose two endpoint slots are both of source type HDFS. Each
 * batch is first checked from the parent side with processSingletonEp. Only the relations returned
 * from that pass are then checked from the child side with processMultipleEp, so the two calls
 * must stay in this order.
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

import java.util.List;

/**
 * Removes orphaned PARENT_CHILD relations with both endpoints of source type HDFS.
 */
public class HdfsPCRelationCleaner extends AbstractOrphanedRelationCleaner {

  /**
   * Identifier returned by getTaskKey for this cleaner.
   */
  public static final String ORPHANED_HDFS_PC_RELATIONS_CLEANER_TASK =
          "ORPHANED_HDFS_PC_RELATIONS_CLEANER";

  /**
   * Package-private; OrphanedRelationsTaskFactory uses this form and passes every size through
   * unchanged.
   */
  HdfsPCRelationCleaner(RelationManagerFactory rmf, ElementManagerFactory emf,
                        ExtractorStateStore store, long solrBatchSize, long commitBatchSize,
                        int dataRangeSize) {
    super(rmf, emf, store, solrBatchSize, commitBatchSize, dataRangeSize);
  }

  HdfsPCRelationCleaner(RelationManagerFactory rmf, ElementManagerFactory emf,
                        ExtractorStateStore store, long solrBatchSize, long commitBatchSize,
                        int dataRangeSize, int processingBatchSize) {
    super(rmf, emf, store, solrBatchSize, commitBatchSize, processingBatchSize);
  }

  @Override
  protected void processRelations(List<Relation> relationsBatch, ElementManager em) {
    List<Relation> relationsNotDeleted = processSingletonEp(relationsBatch,
            Relation.RelationshipRole.PARENT, em);
    // The child side uses the multiple-endpoint variant while the parent side uses the singleton
    // one; a relation left out of the parent pass's returned list never reaches this call.
    processMultipleEp(relationsNotDeleted, Relation.RelationshipRole.CHILD, em);
  }

  @Override
  protected Filter makeRelationsQuery() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // The two endpoint conditions are ANDed, so a PARENT_CHILD relation with only one HDFS end is
    // never selected.
    return q.type.eq(Relation.RelationshipType.PARENT_CHILD)
            .and(q.endpoint1SourceType.eq(SourceType.HDFS))
            .and(q.endpoint2SourceType.eq(SourceType.HDFS));
  }

  @Override
  protected String getTaskKey() {
    return ORPHANED_HDFS_PC_RELATIONS_CLEANER_TASK;
  }
}
