/*
 * Cleans up LOGICAL_PHYSICAL relations whose second endpoint slot has source type HDFS, checking
 * every fetched relation through its PHYSICAL endpoint only.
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
 * Removes orphaned LOGICAL_PHYSICAL relations whose physical endpoint is of
 * source type HDFS.
 */
public class HdfsLPRelationCleaner extends AbstractOrphanedRelationCleaner {

  /**
   * Identifier returned by getTaskKey for this cleaner.
   */
  public static final String ORPHANED_HDFS_LP_RELATIONS_CLEANER_TASK =
          "ORPHANED_HDFS_LP_RELATIONS_CLEANER";

  /**
   * Package-private; all arguments go to the base class unchanged.
   */
  HdfsLPRelationCleaner(RelationManagerFactory rmf, ElementManagerFactory emf,
                        ExtractorStateStore store, long solrBatchSize, long commitBatchSize, int dataRangeSize) {
    super(rmf, emf, store, solrBatchSize, commitBatchSize, dataRangeSize);
  }

  @Override
  protected void processRelations(List<Relation> relationsBatch, ElementManager em) {
    // A single pass on the PHYSICAL role; the list processSingletonEp returns is discarded because
    // no further pass follows.
    processSingletonEp(relationsBatch, Relation.RelationshipRole.PHYSICAL, em);
  }

  @Override
  protected Filter makeRelationsQuery() {
    RelationsQuery q = SolrQueryBuilder.fromRelations();
    // Filters on endpoint2SourceType alone, so the logical side may have any source type.
    return q.type.eq(Relation.RelationshipType.LOGICAL_PHYSICAL)
            .and(q.endpoint2SourceType.eq(SourceType.HDFS));
  }

  @Override
  protected String getTaskKey() {
    return ORPHANED_HDFS_LP_RELATIONS_CLEANER_TASK;
  }
}
