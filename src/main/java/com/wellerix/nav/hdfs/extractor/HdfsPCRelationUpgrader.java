package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.solr.EntitiesQuery;
import com.wellerix.nav.persist.solr.RelationsQuery;
import com.wellerix.nav.persist.solr.SolrQueryBuilder;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.persist.solr.filter.FilterUtils;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates Parent-Child relationships for the HDFS entities of a source that don't
 * have one yet. Completion is recorded in the extractor state, so the upgrade
 * runs only once.
 */
public class HdfsPCRelationUpgrader implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsPCRelationUpgrader.class);

  /**
   * The default number of FSEntities to retrieve at a time.
   */
  final static int HDFS_PCRELATION_UPGRADE_BATCH_SIZE = 20000;
  private final int hdfsPcRelationUpgradeBatchSize;
  private final String hdfsName;
  private final String nameService;

  private final ElementManager em;
  private final RelationManager rm;
  private final HdfsExtractorDao dao;
  private final Source source;
  private final SequenceGenerator sequenceGenerator;
  private final String extractorRunId;
  private final ExtractorStateStore stateStore;

  private long createdRelationCount;

  /**
   * The managers are created once and reused by createPCRelationsForEp2Ids within the same
   * transaction; run() closes them when it ends, so one instance serves a single run.
   */
  public HdfsPCRelationUpgrader(String hdfsName, String nameService,
      ElementManagerFactory emf, RelationManagerFactory rmf, Source source,
      SequenceGenerator sequenceGenerator, NavOptions options, String extractorRunId,
      ExtractorStateStore stateStore) {
    this.hdfsName = hdfsName;
    this.nameService = nameService;
    this.em = emf.createElementManager();
    this.rm = rmf.createRelationManager();
    this.source = source;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorRunId = extractorRunId;
    this.stateStore = stateStore;

    this.dao = new HdfsExtractorDao();

    // Same key as HdfsPCRelationBuilder, but here it sizes the entity id batches.
    this.hdfsPcRelationUpgradeBatchSize = options.getConfiguration().getInt(
        "nav.hdfs.bulk_extraction.pc_relation_creation_batch_size",
        HDFS_PCRELATION_UPGRADE_BATCH_SIZE);

    createdRelationCount = 0;
  }

  @Override
  public void run() {
    try {
      // Load the current state.
      HdfsExtractorState state = loadState();
      // The flag is saved only after the whole pass commits; if run() throws first, the next run
      // repeats the pass and the difference step skips children already related.
      if (state.pcRelationsUpgraded) {
        return;
      }

      LOG.info("Starting creation of HDFS PC Relations");
      em.begin(false);
      rm.begin(true);
      /**
       * Iterate in batches of hdfsPcRelationUpgradeBatchSize over entity ids.
       */
      // Retrieve the ids for all the non-root FSElements for the given source.
      EntitiesQuery eq = SolrQueryBuilder.fromEntities();
      // The root is left out because it has no parent, matching the skip in HdfsPCRelationBuilder.
      Filter fselementFilter = eq.internalType.eq("fselement").and(eq.srcId.eq(source.getId())).
        and(FilterUtils.not(eq.fileSystemPath.eq(HdfsPCRelationBuilder.FS_ROOT_FILEPATH)));
      // Only ids are fetched here; full entities are loaded later, just for ids that need a
      // relation.
      fselementFilter.setResponseFields(ImmutableList.of(eq.id.getName()));
      Iterator<? extends Entity> it = em.query(fselementFilter).iterator();
      Collection<Long> ep2Ids = Sets.newHashSetWithExpectedSize(hdfsPcRelationUpgradeBatchSize);
      while (it.hasNext()) {
        FSEntity e = (FSEntity) it.next();
        ep2Ids.add(e.getId());
        /**
         * Retrieve the ids for all the CHILD entities which already have
         * PARENT_CHILD relations.
         */
        if (ep2Ids.size() == hdfsPcRelationUpgradeBatchSize || !it.hasNext()) {
          RelationsQuery rq = SolrQueryBuilder.fromRelations();
          // Filters on type, endpoint source types and child ids only, not on this source's id.
          Filter relationsFilter = rq.type.eq(Relation.RelationshipType.PARENT_CHILD).and(
            rq.endpoint1SourceType.eq(SourceType.HDFS)).and(
            rq.endpoint2SourceType.eq(SourceType.HDFS)).and(
            rq.ep2Ids.in(ep2Ids).terms());
          Collection<Long> ep2IdsWithPCRelation =
            Sets.newHashSetWithExpectedSize(hdfsPcRelationUpgradeBatchSize);
          for (Relation r : rm.queryForCollection(relationsFilter)) {
            ep2IdsWithPCRelation.addAll(r.getEndPointIds(Relation.RelationshipRole.CHILD));
          }

          // Find the difference in ids (those do not have PC relations).
          Collection<Long> ep2IdsWithoutPCRelation = Sets.difference(
              Sets.newHashSet(ep2Ids),
              Sets.newHashSet(ep2IdsWithPCRelation));

          // Retrieve these ids and create PC relations for them.
          createPCRelationsForEp2Ids(ep2IdsWithoutPCRelation);
          // The set is reused for the next batch.
          ep2Ids.clear();
        }
      }
      // Single commit for the whole pass; nothing is committed batch by batch.
      rm.commit(true);
      // Update the state to indicate that the upgrade is completed;
      state.pcRelationsUpgraded = true;
      // Store the state.
      saveState(state);

      LOG.info("Upgrade complete; created {} relations", createdRelationCount);
    } finally {
      NavUtils.closeQuietly(em);
      NavUtils.closeQuietly(rm);
    }
  }

  /**
   * Creates parent-child relations for the list of provided
   * entity ids.
   * Assumes a transaction has already been started.
   */
  private void createPCRelationsForEp2Ids(Collection<Long> ep2Ids) {
    EntitiesQuery q = SolrQueryBuilder.fromEntities();
    Filter f = q.id.in(ep2Ids).terms();

    for (Entity e : em.query(f)) {
      Relation newPCRelation = dao.createParentChildRelation(em, (FSEntity)e,
          sequenceGenerator.getNextRelationId(), source, extractorRunId);
      rm.persist(newPCRelation, false);
      // Counts only relations handed to persist, for the completion log.
      createdRelationCount++;
    }
  }

  private void saveState(HdfsExtractorState state) {
    stateStore.save(state, hdfsName, nameService);
  }

  private HdfsExtractorState loadState() {
    HdfsExtractorState state = stateStore.load(HdfsExtractorState.class, hdfsName, nameService);
    if (state == null) {
      state = new HdfsExtractorState();
    }
    return state;
  }
}
