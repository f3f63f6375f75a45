package com.wellerix.nav.hdfs.extractor;

import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hdfs.model.FSEntity;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.mutable.MutableLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Parent-Child relations for the HDFS entities created by the bulk extractor,
 * up to the last element id it reports.
 */
public class HdfsPCRelationBuilder implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsPCRelationBuilder.class);

  /**
   * The default number of PC relations to persist at a time.
   */
  final static int HDFS_PCRELATION_CREATION_BATCH_SIZE = 20000;

  /**
   * The file path to skip, for the root path. We don't create PC Relations for the root
   * (because it has no parent).
   */
  final static String FS_ROOT_FILEPATH = "/";

  private final int pcRelationPersistBatchSize;

  private final ElementManager em;
  private final RelationManager rm;
  private final HdfsExtractorDao dao;

  private final Source source;
  private final SequenceGenerator sequenceGenerator;
  private final String extractorRunId;
  // Max Element ID created as determined by the bulk extractor after element creation.
  private MutableLong lastElementIdCreated;

  /**
   * Both managers are opened here and passed to closeQuietly at the end of run(), so one instance
   * serves a single run.
   */
  public HdfsPCRelationBuilder(ElementManagerFactory emf, RelationManagerFactory rmf,
      Source source, SequenceGenerator sequenceGenerator, NavOptions options,
      String extractorRunId, MutableLong lastElementIdCreated) {
    this.em = emf.createElementManager();
    this.rm = rmf.createRelationManager();
    this.source = source;
    this.sequenceGenerator = sequenceGenerator;
    this.extractorRunId = extractorRunId;
    this.lastElementIdCreated = lastElementIdCreated;

    this.dao = new HdfsExtractorDao();

    // Uses the same key and default (20000) as HdfsPCRelationUpgrader, so one setting sizes both.
    this.pcRelationPersistBatchSize = options.getConfiguration().getInt(
        "nav.hdfs.bulk_extraction.pc_relation_creation_batch_size",
        HDFS_PCRELATION_CREATION_BATCH_SIZE);
  }

  @Override
  public void run() {
    /**
     * Load the value of lastElementIdCreated.
     * If the value of this is 0, then exit immediately.
     */
    long lastCreatedElementId = lastElementIdCreated.longValue();
    LOG.info("Last created element id is {}", lastCreatedElementId);
    // Zero means the bulk extractor reported no created elements; the managers are then never
    // begun.
    if (lastCreatedElementId == 0L) {
      NavUtils.closeQuietly(em);
      NavUtils.closeQuietly(rm);
      return;
    }

    Long sourceId = source.getId();
    Relation lastRelationCreated = null;
    try {
      em.begin(false);
      rm.begin(true);
      // Stays 0 when the source has no PC relations, so the scan covers every entity up to
      // lastCreatedElementId.
      long lastEp2WithPCRelation = 0;
      // Get the last child id that already has a persisted PC relation.
      // If there is no relation, use lastEp2WithPCRelation=0.
      if (dao.hasPreviousPCRelations(rm, sourceId)) {
        lastEp2WithPCRelation = dao.getLastEp2WithPCRelation(em, rm, sourceId);
      }
      List<Relation> relations = Lists.newArrayList();
      LOG.info("Building PC relations for source " + sourceId + " from " +
          lastEp2WithPCRelation);
      for (FSEntity e : dao.getHdfsEntitiesBetweenIds(em, sourceId, lastEp2WithPCRelation,
          lastCreatedElementId)) {
        // Skip processing the root entity
        if (e.getFileSystemPath().equals(FS_ROOT_FILEPATH)) {
          continue;
        }
        lastRelationCreated = dao.createParentChildRelation(em, e,
            sequenceGenerator.getNextRelationId(), source, extractorRunId);
        relations.add(lastRelationCreated);
        // Each full batch is committed and the list emptied, so memory stays bounded and earlier
        // batches survive a later failure.
        if (relations.size() >= pcRelationPersistBatchSize) {
          persistRelations(relations);
        }
      }
      // Flushes the last, partial batch.
      if (relations.size() > 0) {
        persistRelations(relations);
      }
    } catch (Exception e) {
      LOG.error("Internal error when building PC relations", e);
      // Rolls back only relations since the last commit; the error is logged, not rethrown.
      NavUtils.rollbackQuietly(rm);
    } finally {
      // May name a relation that was never committed if the failure came after it was built.
      if (lastRelationCreated != null) {
        LOG.info("Last relation of id {} created for entity {}", lastRelationCreated.getId(),
            lastRelationCreated.getEndPointId(Relation.RelationshipRole.CHILD));
      }
      NavUtils.closeQuietly(em);
      NavUtils.closeQuietly(rm);
    }
  }

  @VisibleForTesting
  public void persistRelations(Collection<Relation> relations) {
    rm.persist(relations, false);
    rm.commit(true);
    relations.clear();
  }
}
