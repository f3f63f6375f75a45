/*
 * Turns Hive metastore change records into catalog entities and relations, and saves only those
 * whose content hash has changed. Each record is matched to a per-source state held in a
 * size-limited cache. It is then converted by CdxHiveFactory, hashed, and checked against that
 * state. Saves go through the caching DAO, which reuses the element ID of a known identity or
 * takes a new one from the sequence generator. They also add database-to-table, table-to-columns
 * and table-to-filesystem relations. endProcessing commits and persists every cached state, while
 * rollbackProcessing drops both caches without saving; the context's transaction must be set
 * before process is called.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.cdx.extractor.model.EntityType;
import com.wellerix.cdx.extractor.model.hive.HMetastoreEntity;
import com.wellerix.cdx.extractor.model.hive.HPartitionBatch;
import com.wellerix.cdx.extractor.model.hive.HTable;
import com.wellerix.cdx.extractor.model.hive.HView;
import com.wellerix.cdx.extractor.model.hive.NamedColumnSet;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.CdxProcessor;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hdfs.extractor.HdfsIdGenerator;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3IdGenerator;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.utils.SourceNotFoundException;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hive MetaStore CDX Processor.
 */
public class CdxHiveProcessor implements CdxProcessor<HMetastoreEntity> {
  private final int maxCacheSize;
  /**
   * Keyed by source identity; a state is loaded from the store on first access, and evicted states
   * are persisted by the removal listener.
   */
  private final LoadingCache<String, HiveExtractorState> stateCache;
  private final ExtractorStateStore stateStore;
  private final HiveCachedExtractorDao dao;
  private final CdxHiveExtractorContext context;

  private static final Logger LOG =
      LoggerFactory.getLogger(CdxHiveProcessor.class);

  /**
   * The cache is bounded by maxCacheSize, so with many sources some states are evicted in the
   * middle of a run and saved at that point rather than in endProcessing.
   */
  public CdxHiveProcessor(int maxCacheSize, final ExtractorStateStore stateStore,
      final CdxHiveExtractorContext context, final HiveCachedExtractorDao dao) {
    this.maxCacheSize = maxCacheSize;
    this.stateStore = stateStore;
    this.dao = dao;
    this.context = context;

    // initialize the state cache
    this.stateCache = CacheBuilder.newBuilder()
        .maximumSize(maxCacheSize)
        .removalListener(new RemovalListener<String, HiveExtractorState>() {
          public void onRemoval(
              RemovalNotification<String, HiveExtractorState> notification) {
            // Explicit removals come from invalidateAll in rollbackProcessing; saving the state
            // then would keep hashes for work being thrown away.
            if (notification.getCause() == RemovalCause.EXPLICIT) {
              return;
            }
            String sourceId = notification.getKey();
            HiveExtractorState state = notification.getValue();
            // Commit entities & state on removal from cache
            // At this point, we can get rid of all the unpersisted
            // entities from the dao as well.
            context.getTransaction().softCommit();
            // The soft commit comes first, so the identity-to-ID map is cleared only after its
            // entities have been handed to the store; later lookups then go to the wrapped DAO.
            dao.clearEntities();
            stateStore.save(state,
                new String[] {sourceId, state.getClass().getName()});
          }
        })
        .build(
            new CacheLoader<String, HiveExtractorState>() {
              @Override
              public HiveExtractorState load(String sourceId) throws Exception {
                // The key pair of source ID and state class name matches the one used when saving,
                // both here and in saveStates.
                HiveExtractorState state = stateStore.load(
                    HiveExtractorState.class,
                    new String[] { sourceId,
                        HiveExtractorState.class.getName() });
                // A null load means nothing was stored for this source, so every entity will count
                // as changed.
                return (state == null) ?
                    new HiveExtractorState() : state;
              }
            });
  }

  public CdxHiveProcessor(int maxCacheSize, ExtractorStateStore stateStore,
      final CdxHiveExtractorContext context) {
    // Wraps a fresh uncached HiveExtractorDao in the identity-caching DAO.
    this(maxCacheSize, stateStore, context, new HiveCachedExtractorDao(
        new HiveExtractorDao()));
  }

  /**
   * SERVICE records are skipped; every other record uses the transaction that the caller stored in
   * the context.
   */
  @Override
  public void process(Collection<HMetastoreEntity> cdxEntities) {
    Transaction transaction = context.getTransaction();
    for (HMetastoreEntity entity : cdxEntities) {
      if (entity.getEntityType() != EntityType.SERVICE) {
        process(entity, transaction);
      }
    }
  }

  /**
   * Rolling back the transaction itself is left to the caller; invalidateAll counts as an explicit
   * removal, so no state is saved.
   */
  public void rollbackProcessing() {
    // Clear the caches
    dao.clearEntities();
    stateCache.invalidateAll();
  }

  /**
   * Save all the extractor states.
   */
  private void saveStates(LoadingCache<String, HiveExtractorState> stateCache) {
    for (Map.Entry<String, HiveExtractorState> entry : stateCache.asMap()
        .entrySet()) {
      String sourceId = entry.getKey();
      HiveExtractorState state = entry.getValue();
      stateStore.save(state,
          new String[] {sourceId, state.getClass().getName()});
    }
  }

  /**
   * The steps run in a fixed order: validate the source identity, load its state, resolve the
   * numeric source ID, then dispatch on the type.
   */
  private void process(HMetastoreEntity cdxEntity, Transaction transaction) {
    // figure out the source
    String sourceIdentity = getSourceIdentity(cdxEntity);
    // Both null and the empty string fail with a NullPointerException.
    Preconditions.checkNotNull(Strings.emptyToNull(sourceIdentity));

    // get the state specific to that source
    HiveExtractorState state = stateCache.getUnchecked(sourceIdentity);

    // figure out the source id
    Optional<Long> srcId = context.getSourceIdForIdentity(sourceIdentity);
    // Nothing has been converted or saved for this record yet; the caller catches this exception
    // and leaves the records for a later run.
    if (!srcId.isPresent()) {
      // Sources are inserted at bootstrapping, maybe wait until next run
      throw new SourceNotFoundException("Source with identity " + sourceIdentity + " not found");
    }
    long sId = srcId.get();

    // get extractor id
    String extractorRunId = context.getExtractorRunId(sId);

    AbstractHiveExtractorState.HiveEntityType hType = CdxHiveFactory.fromCdxType(
        cdxEntity.getEntityType());

    // Each case builds the model entity, hashes it and saves it only when the state reports a
    // change. For example, a table whose hash equals the stored one is skipped entirely.
    switch (hType) {
      case DATABASE:
        HDatabase database = CdxHiveFactory
            .fromCdxDatabase((com.wellerix.cdx.extractor.model.hive.HDatabase) cdxEntity, sId,
                extractorRunId);
        HashCode hashCode = HiveUtils.calculateDbHash(database);
        if (state.updateDatabase(database.getIdentity(), hashCode)) {
          save(database, transaction);
        }
        break;

      case TABLE:
        HTable cdxTable = (HTable) cdxEntity;
        com.wellerix.nav.hive.model.HTable table = CdxHiveFactory.fromCdxTable(cdxTable, sId,
            extractorRunId);

        hashCode = HiveUtils.calculateTableHash(table);
        // Columns are converted and checked against the state before the table check, so column
        // state and IDs change even when the table save is then skipped.
        List<HColumn> cols = getHColumnsFromNCS(cdxTable, sId, extractorRunId, state, hType);
        String dbId = cdxTable.getDatabaseId();

        // A non-null result means the table's hash changed or was unknown.
        if (state.updateColumnSetEntity(hType, table, hashCode) != null) {
          save(table, cols, dbId, transaction);
        }
        break;

      case VIEW:
        HView cdxView = (HView) cdxEntity;
        com.wellerix.nav.hive.model.HView view = CdxHiveFactory.fromCdxView(cdxView, sId,
            extractorRunId);

        hashCode = HiveUtils.calculateViewHash(view);
        List<HColumn> viewCols = getHColumnsFromNCS(cdxView, sId, extractorRunId, state, hType);
        String viewDbId = cdxView.getDatabaseId();

        if (state.updateColumnSetEntity(hType, view, hashCode) != null) {
          save(view, viewCols, viewDbId, transaction);
        }
        break;

      // One batch expands to several partitions, each hashed and saved on its own under the
      // batch's table identity.
      case PARTITION:
        Collection<HPartition> parts = CdxHiveFactory
            .fromCdxPartition((HPartitionBatch) cdxEntity, sId, extractorRunId);
        for (HPartition part : parts) {
          hashCode = HiveUtils.calculatePartitionHash(part);
          if (state.updateEntity(hType, part.getIdentity(), null, hashCode)) {
            save(part, transaction, ((HPartitionBatch) cdxEntity).getTableId());
          }
        }
        break;

      // column of a view or table
      case COLUMN:
        // A standalone column record is added directly, without a parent ID, a relation or an
        // entry in the DAO cache.
        HColumn column = CdxHiveFactory
            .fromCdxColumn((com.wellerix.cdx.extractor.model.hive.HColumn) cdxEntity, sId,
                extractorRunId);
        if (processColumn(state, hType, column)) {
          save(column, transaction);
        }
        break;

      // The RuntimeException aborts the whole batch, and the caller's general catch rolls back
      // both the caches and the transaction.
      default:
        throw new RuntimeException("Unknown Hive type");
    }
  }

  /**
   * A null column list is treated as empty. Only the columns whose hash changed are returned, each
   * already holding a new element ID.
   */
  private List<HColumn> getHColumnsFromNCS(NamedColumnSet ncs, long sId,
      String extractorRunId, HiveExtractorState state,
      AbstractHiveExtractorState.HiveEntityType hType) {
    List<com.wellerix.cdx.extractor.model.hive.HColumn> cdxCols =
        ncs.getColumns() != null ? ncs.getColumns() :
                Collections.<com.wellerix.cdx.extractor.model.hive.HColumn>emptyList();
    List<HColumn> cols = Lists.newArrayListWithCapacity(cdxCols.size());
    for (com.wellerix.cdx.extractor.model.hive.HColumn cdxCol : cdxCols) {
      HColumn col = CdxHiveFactory.fromCdxColumn(cdxCol, sId, extractorRunId);
      if (processColumn(state, hType, col)) {
        cols.add(col);
      }
    }
    return cols;
  }

  /**
   * Called with the parent's type (TABLE or VIEW) from getHColumnsFromNCS and with COLUMN from
   * process. A new sequence ID is taken before the state check, so unchanged columns also use up
   * one ID each.
   */
  private boolean processColumn(HiveExtractorState state,
      AbstractHiveExtractorState.HiveEntityType hType, HColumn col) {
    HashCode hashCode = HiveUtils.calculateColumnHash(col);
    // columns are 'sub' entities of table and views
    // but they must have first class parents , so they get first class IDs.
    col.setId(context.getSequenceGenerator().getNextElementId());
    return state.updateEntity(hType, col.getIdentity(), null, hashCode);
  }

  /**
   * Looks the identity up in the DAO cache first and then in the store. An unknown table or view
   * gets a full save with its database link; a known one gets a partial update.
   */
  private void save(com.wellerix.nav.hive.model.NamedColumnSet ncs, List<HColumn> cols,
      String dbId, Transaction transaction) {
    // We assume the database is processed before so we can safely grab
    // from the DB to check its existence
    Optional<Long> existingNcsId = dao.getEntityIdByIdentity(transaction.getEm(),
        ncs.getIdentity());
    if (!existingNcsId.isPresent()) {
      ncs.setId(context.getSequenceGenerator().getNextElementId());
      saveNewNCS(ncs, cols, dbId, transaction);
    } else {
      ncs.setId(existingNcsId.get());
      updateExistingNCS(ncs, cols, transaction);
    }
  }

  private void save(com.wellerix.nav.hive.model.HDatabase database,
      Transaction transaction) {
    // A database with the same identity may already be known; reuse its ID
    // so the new instance replaces the old one. Otherwise assign a new ID.
    Optional<Long> existingDbId = dao.getEntityIdByIdentity(transaction.getEm(),
        database.getIdentity());
    if (existingDbId.isPresent()) {
      database.setId(existingDbId.get());
    } else {
      database.setId(context.getSequenceGenerator().getNextElementId());
    }
    // The partial flag is true only for a database that already exists. Saving through the DAO
    // caches its identity, so tables later in the same transaction can find their database.
    dao.saveEntity(transaction, database, existingDbId.isPresent());
  }

  /**
   * The partition itself is added straight to the transaction, so its identity is not cached; only
   * its table's identity has to be resolvable.
   */
  private void save(HPartition partition, Transaction transaction,
      String tableIdentity) {
    // Same remark about DB saves applied here as well.
    Optional<Long> existingPartId = dao.getEntityIdByIdentity(transaction.getEm(),
        partition.getIdentity());
    if (existingPartId.isPresent()) {
      partition.setId(existingPartId.get());
    } else {
      partition.setId(context.getSequenceGenerator().getNextElementId());
    }
    transaction.add(partition, false);
    Optional<Long> tableId = dao.getEntityIdByIdentity(transaction.getEm(), tableIdentity);
    // Throws IllegalStateException when the table was neither saved in this transaction nor
    // persisted before.
    Preconditions.checkState(tableId.isPresent());
    establishTableFSRelation(tableId.get(), partition.getSourceId(), partition.getFileSystemPath(),
        transaction);
  }

  private void save(HColumn column, Transaction transaction) {
    transaction.add(column, false);
  }

  /**
   * The table is saved as a partial update. Of the changed columns, only those whose identity is
   * still unknown are saved and linked, so changed columns that already exist are not written
   * here.
   */
  private void updateExistingNCS(com.wellerix.nav.hive.model.NamedColumnSet ncs, List<HColumn> cols,
      Transaction transaction) {
    // update/add the table itself
    dao.saveEntity(transaction, ncs, true);

    // Dedupe columns
    List<HColumn> nonExistingCols = findNonExistingCols(cols, transaction);
    // update/add the columns
    for (HColumn col : nonExistingCols) {
      // New columns take the existing table's reused ID as their first-class parent.
      col.setFirstClassParentId(ncs.getId());
      dao.saveEntity(transaction, col, false);
    }
    // The relation is added only when a new column exists, and it lists just the new ones.
    if (!nonExistingCols.isEmpty()) {
      transaction.add(RelationsFactory.getColumnSetRelationBuilder(
          context.getSequenceGenerator(),
          ncs,
          nonExistingCols,
          context.getExtractorRunId(ncs.getSourceId()))
              .build(), false);
    }

    // HDFS to HTable
    if (com.wellerix.nav.core.model.EntityType.TABLE == ncs.getType()) {
      com.wellerix.nav.hive.model.HTable table = (com.wellerix.nav.hive.model.HTable) ncs;
      String fileSystemPath = table.getFileSystemPath();
      establishTableFSRelation(table.getId(), table.getSourceId(), fileSystemPath, transaction);
    }
  }

  /**
   * The table is saved before its columns so they can take its ID as parent. The database must
   * already be resolvable, so it has to be processed earlier in this run or persisted before.
   */
  private void saveNewNCS(com.wellerix.nav.hive.model.NamedColumnSet ncs, List<HColumn> cols,
      String dbIdentity, Transaction transaction) {
    dao.saveEntity(transaction, ncs, false);

    for (HColumn col : cols) {
      col.setFirstClassParentId(ncs.getId());
      dao.saveEntity(transaction, col, false);
    }

    Optional<Long> dbId = dao.getEntityIdByIdentity(transaction.getEm(), dbIdentity);
    // Throws IllegalStateException when the owning database identity is unknown.
    Preconditions.checkState(dbId.isPresent());
    ncs.setFirstClassParentId(dbId.get());
    transaction.add(RelationsFactory.getDbTableRelationBuilder(
        context.getSequenceGenerator(),
        dbId.get(),
        ncs,
        context.getExtractorRunId(ncs.getSourceId()))
        .build(), false);

    if (!cols.isEmpty()) {
      transaction.add(RelationsFactory.getColumnSetRelationBuilder(
          context.getSequenceGenerator(),
          ncs,
          cols,
          context.getExtractorRunId(ncs.getSourceId()))
              .build(), false);
    }

    // HDFS to HTable
    if (com.wellerix.nav.core.model.EntityType.TABLE == ncs.getType()) {
      com.wellerix.nav.hive.model.HTable table = (com.wellerix.nav.hive.model.HTable) ncs;
      String fileSystemPath = table.getFileSystemPath();
      establishTableFSRelation(table.getId(), table.getSourceId(), fileSystemPath, transaction);
    }
  }

  /**
   * Returns the columns whose identities are neither cached nor persisted yet.
   */
  private List<HColumn> findNonExistingCols(List<HColumn> cols, Transaction transaction) {
    List<HColumn> returnCols = Lists.newArrayList();
    for (HColumn col : cols) {
      Optional<Long> colId = dao.getEntityIdByIdentity(transaction.getEm(), col.getIdentity());
      if (!colId.isPresent()) {
        returnCols.add(col);
      }
    }
    return returnCols;
  }

  private void establishTableFSRelation(long tableId, long tableSourceId,
      String fileSystemPath, Transaction transaction) {
    // Any path that S3Utils does not recognize as S3 is treated as an HDFS directory.
    SourceType physicalSourceType = S3Utils.isS3Path(fileSystemPath) ?
        SourceType.S3 : SourceType.HDFS;

    String physicalEntityIdentity;
    com.wellerix.nav.core.model.EntityType entityType;
    if (SourceType.S3 == physicalSourceType) {
      // S3 and hive paths
      fileSystemPath = S3Utils.sanitizeHiveS3Directory(fileSystemPath);
      physicalEntityIdentity = S3IdGenerator.generateS3UnlinkedIdentity(fileSystemPath);
      entityType = S3Utils.getEntityTypeFromPath(fileSystemPath);
    } else {
      physicalEntityIdentity = HdfsIdGenerator.generateHDFSPathRef(fileSystemPath);
      entityType = com.wellerix.nav.core.model.EntityType.DIRECTORY;
    }
    transaction.add(RelationsFactory.getTableFSRelationBuilder(context.getSequenceGenerator(),
        tableId,
        tableSourceId,
        entityType,
        physicalSourceType,
        physicalEntityIdentity,
        context.getExtractorRunId(tableSourceId))
        .build(), false);
  }

  /**
   * The record's own source ID string is the cache and store key; the numeric ID comes from the
   * context.
   */
  private String getSourceIdentity(HMetastoreEntity entity) {
    // source == serviceId
    return entity.getSourceId();
  }

  /**
   * The commit runs first, so if it throws, the identity cache and the states are left untouched
   * and no hashes are saved for uncommitted work.
   */
  @Override
  public void endProcessing(Transaction transaction) {
    transaction.commit();
    dao.clearEntities();
    saveStates(stateCache);
  }
}
