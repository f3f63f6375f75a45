package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.Hashing;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.api.NotificationEventResponse;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Incremental extractor which uses HMS change notifications.
 */
public class IncrementalHiveExtractor extends AbstractHiveExtractor {
  private static final Logger LOG =
      LoggerFactory.getLogger(IncrementalHiveExtractor.class);

  /**
   * Magic constant for requesting event ID to be taken from the very first notification
   * in the system (or very fist one which is still "alive"). The behavior is implemented
   * on the HMS side for this constant value.
   */
  private static final long CHANGE_NOTIFICATION_EPOCH_ID = -1;

  /**
   * Map of database names to HDatabase entity.
   * This is empty upon construction and is populated as changes are applied. This done to
   * avoid re-querying the database from HMS to extract the same database twice when
   * multiple changes are detected on the same database in the same update. */
  private Map<String, HDatabase> databaseCache = Maps.newHashMap();

  /**
   * Map of database names to map of table names to HTable entity.
   * This cache is used to avoid re-querying the database from HMS to extract the same
   * table twice when multiple changes are detected on the same table in the same update.
   */
  private Map<String, Map<String, HTable>> tableCache = Maps.newHashMap();

  /**
   * Constructs a {@code IncrementalHiveExtractor} from a set of bindings.
   */
  public IncrementalHiveExtractor(HiveExtractorContext hiveExtractorContext) {
    super(hiveExtractorContext);
  }

  @Override
  @VisibleForTesting
  void run(HiveMetaStoreClient metastore, HiveExtractorDao dao) {
    IncrementalHiveExtractorState state =
        loadState(IncrementalHiveExtractorState.class);
    if (state == null) {
      LOG.info("No previous incremental extraction state: will trigger rebase");
      state = new IncrementalHiveExtractorState();
    }

    try {
      LOG.info("Staring Hive incremental extraction from event ID: {}",
          state.lastExtractedEventId);

      setupRunContext(state, metastore, dao);
      trans.begin();
      Long lastProcessedEventId = update(state);
      // update never returns null, because with no saved id it returns at least -1. Example: a
      // first run with an empty log saves -1, so the next run skips the rebase and reads from the
      // start of the log.
      if (lastProcessedEventId != null) {
        // Update is presumed finished now
        state.lastExtractedEventId = lastProcessedEventId;
      }
      LOG.info("Committing Hive incremental extraction for event ID: {}",
          state.lastExtractedEventId);
      // Commit comes before saveState so the saved id never passes committed work. On any
      // exception the transaction is rolled back and the state is not saved, so the next run
      // reprocesses the same events; there is no bulk fallback here.
      trans.commit();
      saveState(state);
      LOG.info("Finished Hive incremental extraction with event ID: {}",
          state.lastExtractedEventId);
    } catch(Exception e) {
      LOG.error("Error while processing update", e);
      NavUtils.rollbackQuietly(trans);
    } finally {
      IOUtils.closeQuietly(trans);
    }
  }

  private void setupRunContext(IncrementalHiveExtractorState state,
      HiveMetaStoreClient metastore, HiveExtractorDao dao) {
    this.metastore = metastore;
    this.dao = dao;
    this.state = state;
    trans = context.getTransactionFactory().createTransaction();
  }

  /**
   * Do an update.
   * @return The last processed event ID.
   * @throws Exception
   */
  private Long update(IncrementalHiveExtractorState state)
      throws Exception {
    Long lastExtractedEventId = state.lastExtractedEventId;
    // A missing id means there is no saved state. After the rebase, events are read from -1, the
    // first retained event, so changes already covered by the rebase are applied again.
    if (lastExtractedEventId == null) {
      rebase();
      // Upon successful rebase ask for changes since older changes event can be
      // discarded
      lastExtractedEventId = -1L;
    }

    // Get HMS changes after last processed event ID
    NotificationEventResponse eventResponse =
        metastore.getNextNotification(lastExtractedEventId,
        -1, /* no max event limit */null);

    ChangeNotificationMerger notificationMerger =
        new ChangeNotificationMerger(context);

    // All events after the start id come from one unbounded call and are processed in this run's
    // single transaction.
    Iterator<NotificationEvent> eventIt = eventResponse.getEventsIterator();
    while (eventIt.hasNext()) {
      NotificationEvent event = eventIt.next();
      notificationMerger.addNotificationEvent(event);
      // The id advances on every fetched event, whether or not the merger yields a change for it.
      lastExtractedEventId = event.getEventId();
    }

    Iterator<Change> changeIt = notificationMerger.getChanges();
    while (changeIt.hasNext()) {
      processChange(changeIt.next(), state);
    }

    // handleDeletedElements runs only when this run has marked something, such as a confirmed
    // delete.
    if (state.hasChanges()) {
      handleDeletedElements(state, trans);
    }
    return lastExtractedEventId;
  }

  /**
   * Only NoSuchObjectException is caught per change. An IllegalStateException from a failed
   * checkState, or any other TException, aborts the run and rolls back the whole transaction.
   */
  private void processChange(Change change,
      IncrementalHiveExtractorState state) throws TException {
    // exception can occur during the database/table/partition creation (sorry for the pun.)
    // For example can happen that a table created and dropped quickly and both events get
    // processed later. In that case the extractor later considers the table as existing
    // because it is reading it from the metastore (which has no entry for it any mor) than
    // later needs to handle the delete change which cause a NoSuchObjectException.
    // This is almost certainly because of using current metastore
    // TODO: Query metastore for the exact change event state instead of current one
    try {
      switch (change.getEntityType()) {
        case DATABASE:
          handleDatabaseChange(change, state);
          break;

        case TABLE:
          handleTableChange(change, state);
          break;

        case PARTITION:
          handlePartitionChange(change, state);
          break;
        default:
          LOG.error("Unable to process change for unknown entity type: {}:{}",
              change.getEntityType(), change.getEntityName());
          break;
      }
    } catch (NoSuchObjectException e) {
      LOG.info("Object not found {}:{}", change.getEntityType(), change.getEntityName(),
          e);
    }
  }

  /**
   * Processes a database change. If the change is about a delete, the metastore is
   * queried to check that the database is really gone.
   * @param change database change (create/modify/delete) to process
   * @param state state of the extractor
   * @throws TException issue when communicating with the metastore.
   */
  private void handleDatabaseChange(Change change, IncrementalHiveExtractorState state)
      throws TException {
    String identity = getIdentity(change);
    // A change without an identity is skipped, and the remaining changes still run.
    if (identity == null) {
      LOG.error("Database change has no identity: {}", change.getEntityName());
      return;
    }
    switch (change.getChangeKind()) {
      case CREATED:
        extractDatabase(change.getEntityName());
        break;
      case DELETED:
        // The delete is checked against the current metastore. If a database of that name exists
        // again, it is not marked for deletion.
        try {
          // Do a quick test to see if the thing was actually deleted
          metastore.getDatabase(change.getEntityName());
        } catch (NoSuchObjectException expected) {
          // The supplied database was actually deleted. Mark it for later removal from
          // the system.
          state.markEntityForDeletion(AbstractHiveExtractorState.HiveEntityType.DATABASE,
              identity);
        }
        break;
      case MODIFIED:
        // Database alters are logged but not applied.
        LOG.error("Alter on database not supported: {}", change.getEntityName());
        break;
      default:
        LOG.error("Unknown database change kind: {}", change.getChangeKind());
        break;
    }
  }

  /**
   * Retrieve or create an HDatabase, and return it. The
   * work is not persisted in the transaction that represents the current update yet, only
   * cached in {@link IncrementalHiveExtractor#databaseCache} as it may be used later as
   * well.
   * @param databaseName The name of the database
   * @throws TException
   */
  private HDatabase getCachedDatabase(String databaseName)
      throws TException {
    // Several changes under one database build its HDatabase only once. Entries are kept for the
    // lifetime of this instance, across runs, since nothing in this class clears the map.
    HDatabase hdb = databaseCache.get(databaseName);
    if (hdb == null) {
      Database db = metastore.getDatabase(databaseName);
      hdb = createHDatabase(db.getName(), db, Hashing.md5().newHasher(),
          new MutableBoolean(false));
      databaseCache.put(hdb.getOriginalName(), hdb);
    }
    return hdb;
  }

  private void handleTableChange(Change change, IncrementalHiveExtractorState state)
      throws TException {
    Preconditions.checkState(change instanceof NamedColumnSetChange);
    NamedColumnSetChange ncChange = (NamedColumnSetChange) change;

    String identity = getIdentity(change);
    if (identity == null) {
      LOG.error("Table change has no identity: {},{}", ncChange.getDatabaseName(),
          ncChange.getEntityName());
      return;
    }
    switch (change.getChangeKind()) {
      case CREATED:
      case MODIFIED:
        HDatabase hdb = getCachedDatabase(ncChange.getDatabaseName());
        extractViewOrTable(ncChange.getDatabaseName(), ncChange.getEntityName(), hdb);
        break;
      case DELETED:
        try {
          // Do a quick test to see if the table was actually deleted.
          metastore.getTable(ncChange.getDatabaseName(), ncChange.getEntityName());
        } catch (NoSuchObjectException expected) {
          state.markEntityForDeletion(change.getEntityType(), identity);
        }
        break;
      default:
        LOG.error("Unknown table change kind: {}", change.getChangeKind());
        break;
    }
  }

  private HTable getCachedTable(String databaseName, String tableName) throws TException {
    // An inner map is created on first use per database name, so each table is fetched from the
    // metastore once per database and table pair.
    Map<String, HTable> hTableMap = tableCache.get(databaseName);
    if (hTableMap == null) {
      hTableMap = Maps.newHashMap();
      tableCache.put(databaseName, hTableMap);
    }
    HTable hTable = hTableMap.get(tableName);
    if (hTable == null) {
      Table table = metastore.getTable(databaseName, tableName);
      // createHTable returns a wrapper; only its entity is cached, and the fresh hasher is not
      // kept.
      hTable = createHTable(table, databaseName, Hashing.md5().newHasher())
          .getEntity();
      hTableMap.put(tableName, hTable);
    }
    return hTable;
  }

  private void handlePartitionChange(Change change, IncrementalHiveExtractorState state)
      throws TException {
    Preconditions.checkState(change instanceof PartitionChange);
    PartitionChange partitionChange = (PartitionChange) change;

    String identity = getIdentity(change);
    if (identity == null) {
      LOG.error("Partition change has no identity: {},{},{}",
          partitionChange.getDatabaseName(),
          partitionChange.getTableName(),
          partitionChange.getEntityName());
      return;
    }
    switch (change.getChangeKind()) {
      case CREATED:
        // Partitions of the same table share the cached database and table, so many partition
        // events cost one database lookup and one table lookup.
        HDatabase hdb = getCachedDatabase(partitionChange.getDatabaseName());
        HTable htable = getCachedTable(partitionChange.getDatabaseName(),
            partitionChange.getTableName());
        extractPartition(hdb, htable, partitionChange.getEntityName());
        break;
      case DELETED:
        try {
          // A partition still present in the metastore is left in place.
          metastore.getPartition(partitionChange.getDatabaseName(),
              partitionChange.getTableName(), partitionChange.getEntityName());
        } catch (NoSuchObjectException expected) {
          state.markEntityForDeletion(AbstractHiveExtractorState.HiveEntityType.PARTITION,
              identity);
        }
        break;
      // A modified partition re-extracts its whole table rather than the partition itself.
      case MODIFIED:
      	// partitions do not change but tables do.
        hdb = getCachedDatabase(partitionChange.getDatabaseName());
        extractViewOrTable(partitionChange.getDatabaseName(), partitionChange.getTableName(), hdb);
        break;
      default:
        LOG.error("Unknown table change kind: {}", change.getChangeKind());
        break;
    }
  }

  private String getIdentity(Change change) {
    HiveIdGenerator idGen = context.getHiveIdGenerator();
    switch (change.getEntityType()) {
      case DATABASE:
        Preconditions.checkState(change instanceof DatabaseChange);
        DatabaseChange dbChange = (DatabaseChange) change;
        return idGen.generateDbIdentity(context.getSource(), dbChange.getEntityName());

      case TABLE:
        Preconditions.checkState(change instanceof NamedColumnSetChange);
        NamedColumnSetChange ncChange = (NamedColumnSetChange) change;
        return idGen.generateTableIdentity(context.getSource().getIdentity(),
            ncChange.getDatabaseName(), ncChange.getEntityName());

      case PARTITION:
        Preconditions.checkState(change instanceof PartitionChange);
        // Partition identity comes from the change itself, not from the id generator.
        PartitionChange partitionChange = (PartitionChange) change;
        return partitionChange.getPartitionIdentity();

      default:
        LOG.error("Unable to generate identity for unrecognized entity type {}",
            change.getEntityType());
        return null;
    }
  }

  /**
   * Update all Navigator Entities based on all of the Hive metadata. Using this as a
   * catch-up mechanism is expensive, but should be rare.
   *
   * @throws TException
   */
  private void rebase() throws TException {
    LOG.info("Staring rebase");
    extractDatabases();
    LOG.info("Finished rebase");
  }

  /**
   * Extracts partition.
   *
   * @param hdb
   * @param table
   * @param partitionName
   * @throws TException
   */
  private void extractPartition(HDatabase hdb, HTable table, String partitionName)
      throws TException {
    Partition partition = metastore.getPartition(hdb.getOriginalName(),
        table.getOriginalName(), partitionName);

    // Only re-extract the partition when it is not up to date.
    if (!isPartitionUptoDate(partition, table, hdb)) {
      HPartition hPart = createHPartition(partition, table, hdb);
      // If createHPartition returns null, nothing is saved. Otherwise file-system relations are
      // set up before the partition is added to the transaction.
      if (hPart != null) {
        establishTableFSRelations(table, Arrays.asList(hPart));
        // TODO: currently saving the entity immediately (as oppose to collecting the
        // entities and saving them later. This might be a problem for performance later
        // we can address that later.)
        trans.add(hPart, /*deletion*/false);
      }
    }
  }
}
