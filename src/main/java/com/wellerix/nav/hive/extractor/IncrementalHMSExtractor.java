package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.api.NotificationEventResponse;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of an incremental Hive extractor.
 *
 * This extractor works by looking at HMS notification events since the last processed
 * event. See "List<NotificationEvent> get_next_notification(long lastEventId)" in
 * https://github.com/apache/hive/blob/master/metastore/if/hive_metastore.thrift for
 * details on how events are structured.
 */
public class IncrementalHMSExtractor extends AbstractHiveExtractor {

  private static final Logger LOG =
      LoggerFactory.getLogger(IncrementalHMSExtractor.class);

  @VisibleForTesting
  /**
   * The maximum number of HMS notification events allowed for processing during each
   * extraction cycle.
   */
  static final int MAX_HMS_EVENTS_TO_PROCESS_LIMIT = 10000;

  private int maxHMSEventsToProcess;

  public IncrementalHMSExtractor(HiveExtractorContext context) {
    super(context);

    // The batch size comes from this configuration key and defaults to 10000 events.
    maxHMSEventsToProcess = context.getOptions().getConfiguration()
        .getInt("nav.hms.incremental_extractor.event.limit",
            MAX_HMS_EVENTS_TO_PROCESS_LIMIT);
  }

  @Override
  void run(HiveMetaStoreClient metastore, HiveExtractorDao dao) {
    // Load state
    HiveExtractorState state = loadState(HiveExtractorState.class);

    // Bootstrap (bulk extract)
    if (state == null) {
      LOG.info("No extractor state found; triggering bulk extraction.");
      state = new HiveExtractorState();
    }
    this.metastore = metastore;
    this.dao = dao;
    this.state = state;

    try {
      trans = context.getTransactionFactory().createTransaction();
      trans.begin();
      // Have not yet extracted, run bulk extract
      if (state.lastExtractedEventId == null) {
        state.lastExtractedEventId = bulkExtract();
      }

      // In case a snapshot of the metastore has been loaded, we've run the HMS
      // extractor before, or the HMS has been purged, we may want to run a
      // bulk extract.
      Optional<Long> optionalOldestEventId = getOldestEventIdInMetastore();
      // The notification log has been trimmed past the saved position, so events between the two
      // are gone and only a full extract can catch up. Example: saved id 500 and oldest retained
      // event 800 means events 501 to 799 were never seen.
      if (optionalOldestEventId.isPresent() &&
          (state.lastExtractedEventId < optionalOldestEventId.get())) {
        state.lastExtractedEventId = bulkExtract();
      }
      // If no notifications exists in HMS DB, bulk extract
      if (!optionalOldestEventId.isPresent()) {
        state.lastExtractedEventId = bulkExtract();
      }

      // Get HMS changes after last processed event ID
      while(true) {
        // Each pass fetches at most maxHMSEventsToProcess events after the saved id. Every
        // non-empty batch is committed and its id saved before the next fetch, so a failure loses
        // only the current batch. The loop ends only on an empty fetch.
        NotificationEventResponse eventResponse =
            metastore.getNextNotification(state.lastExtractedEventId,
                maxHMSEventsToProcess, /* no filter */null);
        int numEvents = eventResponse.getEventsSize();
        if (numEvents == 0) {
          LOG.info("Nothing to extract since last extraction at event {}",
              state.lastExtractedEventId);
          trans.commit();
          saveState(state);
          return;
        }

        HMSChangeSet hmsChanges = new HMSChangeSet();
        Iterator<NotificationEvent> hmsEventIterator =
            eventResponse.getEventsIterator();
        // Every fetched event advances this position, including events for which
        // fromHMSNotificationEvent yields nothing, so such events are not fetched again.
        Long lastHMSEventIdToProcess = state.lastExtractedEventId;

        // TODO: rollback transaction if something wrong happens in the middle of batch and continue with the batch
        while (hmsEventIterator.hasNext()) {
          NotificationEvent hmsEvent = hmsEventIterator.next();
          Optional<HMSChange> hmsChangeOptional =
              HMSChange.fromHMSNotificationEvent(hmsEvent);
          if (hmsChangeOptional.isPresent()) {
            hmsChanges.addHMSChange(hmsChangeOptional.get());
          }
          lastHMSEventIdToProcess = hmsEvent.getEventId();
        }

        LOG.info("Starting incremental hive extraction, processing {} event(s) from" +
                " {} to {}", numEvents, state.lastExtractedEventId,
            lastHMSEventIdToProcess);

        processHMSChangeSet(hmsChanges, lastHMSEventIdToProcess, state);
        LOG.info("Finished incremental hive extraction up to event {}",
            lastHMSEventIdToProcess);
      }
    } catch(Exception e) {
      LOG.error("Error in incremental hive extractor: ", e);
      NavUtils.rollbackQuietly(trans);
      // With an IOException at the root the state is left alone, so the next run resumes from the
      // id saved after the last committed batch. Any other error falls back to a full extract and
      // saves the id that extract returns.
      if (Throwables.getRootCause(e) instanceof IOException) {
        // Do not update extractor state
        LOG.error("Will attempt incremental extraction again...");
      } else {
        // Do bulk extract to try to recover from the error
        LOG.error("Attempting to recover with bulk extraction");
        try {
          state.lastExtractedEventId = bulkExtract();
          trans.commit();
          saveState(state);
        } catch (TException te) {
            LOG.error("Bulk extraction failed:", te);
        }
      }
    } finally {
      IOUtils.closeQuietly(trans);
    }
  }

  /**
   * Process set of HMS change events
   */
  private void processHMSChangeSet(HMSChangeSet hmsChanges,
      long lastHMSEventIdToProcess, HiveExtractorState state) throws TException {
    // Coalescing first means the state flags below are set once per resulting change, not once per
    // raw event.
    hmsChanges.coalesce();
    // Initialize the state
    initializeExtractorState(hmsChanges);
    for (HMSChange hmsChange : hmsChanges) {
      try {
        processHmsChange(hmsChange);
      } catch(NoSuchObjectException e) {
        LOG.debug("Hive entity not found", e);
      }
    }

    if (state.hasChanges()) {
      handleDeletedElements(state, trans);
    }

    // A best effort has been made to process the batch of events. Update the last
    // processed event id for the extractor state and flush the operations in the
    // current transaction.
    trans.commit(true);
    state.lastExtractedEventId = lastHMSEventIdToProcess;
    saveState(state);
  }

  /**
   * Gets the oldest event ID in the metastore, which gives us an idea of what kind of
   * events we can query.
   * @return Optional of the oldest event ID, or Optional.absent if the metastore has no
   * events.
   * @throws TException if other errors
   */
  private Optional<Long> getOldestEventIdInMetastore() throws TException {
    // A start id of -1 asks for events from the first one still retained; only the first event
    // returned is read.
    NotificationEventResponse eventResponse = metastore.getNextNotification(
        -1L, -1, null);
    Iterator<NotificationEvent> eventsIterator = eventResponse.getEventsIterator();

    // A Thrift response whose event list was never set returns a null iterator, so both cases mean
    // no events.
    if (eventsIterator != null && eventsIterator.hasNext()) {
      // Just need the first one
      long oldestEventId = eventsIterator.next().getEventId();
      LOG.debug("Oldest event found in HMS is {}", oldestEventId);
      return Optional.of(oldestEventId);
    }

    return Optional.absent();
  }

  /**
   * Process a single {@link HMSChange}
   *
   * @param change The {@link HMSChange} to process
   * @throws TException
   */
  private void processHmsChange(HMSChange change)
      throws TException {

    String databaseName = change.getDatabaseName();
    HMSChange.ChangeType changeType = change.getChangeType();
    HMSChange.ChangeEntityType changeEntityType = change.getChangeEntityType();

    if (HMSChange.ChangeType.CREATED_OR_MODIFIED == changeType) {
      if (HMSChange.ChangeEntityType.DATABASE == changeEntityType) {
        LOG.debug("Processing HMS change for created/modified database {}",
            databaseName);
        extractDatabase(databaseName);
      } else if (HMSChange.ChangeEntityType.TABLE == changeEntityType) {
        // Build an HDatabase because extractViewOrTable requires a parent database
        Database db = metastore.getDatabase(change.getDatabaseName());
        // The database is fetched again for every table change. If it was dropped meanwhile,
        // NoSuchObjectException reaches the catch in processHMSChangeSet. A fresh hasher and flag
        // are passed, and only the returned HDatabase is used.
        HDatabase hdb = createHDatabase(databaseName, db, Hashing.md5().newHasher(),
            new MutableBoolean(false));
        LOG.debug("Processing HMS change for created/modified table/view {}.{}",
            databaseName, change.getTableName());
        extractViewOrTable(databaseName, change.getTableName(), hdb);
      }
    } else if (HMSChange.ChangeType.DELETED == changeType) {
      // Drops are only logged; nothing in this method removes the entity.
      if (HMSChange.ChangeEntityType.DATABASE == changeEntityType) {
        // TODO: When switching to a multi-cluster mode, need to consider the data
        // entities.
        LOG.debug("Processing HMS change for dropped database {}", databaseName);
      } else if (HMSChange.ChangeEntityType.TABLE == changeEntityType) {
        // TODO: When switching to a multi-cluster mode, need to consider the data
        // entities.
        LOG.debug("Processing HMS change for dropped table/view {}.{}", databaseName,
            change.getTableName());
      }
    }
  }

  /**
   * A bulk HMS snapshot is taken, which is used to bootstrap the state of the
   * IncrementalHMSExtractor. The current HMS event ID is read before the snapshot is
   * taken, so events may have come in while the snapshot was being retrieved.
   * @return the HMS event ID read before the snapshot was taken
   * @throws TException
   */
  private long bulkExtract() throws TException {
    // Note: the current implementation of this could be optimized to incrementally
    // retrieve the in-memory serialized state of HMS. Subsequently, the incremental
    // upgrade process could occur while this is generating the snapshots.
    long currentHMSEventId = metastore.getCurrentNotificationEventId().getEventId();
    // The event id is read before extractDatabases runs, so events that arrive during the snapshot
    // are fetched afterwards rather than skipped. Some of them may be applied on top of the
    // snapshot a second time.
    LOG.info("Beginning HMS bulk extraction.");
    extractDatabases();

    LOG.info("HMS bulk extraction complete. Extractor state updated to event {}",
        currentHMSEventId);
    return currentHMSEventId;
  }

  /**
   * Reset hms extractor state before processing a set of HMS changes.
   *
   * @param hmsChanges
   */
  private void initializeExtractorState(HMSChangeSet hmsChanges) {
    // All known entities are first marked as not updated. Every entity touched by a
    // change, together with its descendants, then has its update flag cleared (null).
    for (AbstractHiveExtractorState.HiveEntity en : state.getEntities().values()) {
      en.updated = false;
    }

    // Known entities were set to false above. Each entity named by a change is now set to null
    // along with its descendants. Changes for entities not yet in the state, such as newly created
    // ones, are skipped here.
    for (HMSChange hmsChange : hmsChanges) {
      String entityId = getIdentityForHMSChangeEntity(hmsChange);
      if (state.getEntities().containsKey(entityId)) {
        setEntityAndDescendantsState(entityId, null);
      }
    }
  }

  /**
   * Returns null for an unrecognized entity type.
   */
  private String getIdentityForHMSChangeEntity(HMSChange change) {
    HiveIdGenerator hiveIdGenerator = context.getHiveIdGenerator();
    String identity = null;
    switch (change.getChangeEntityType()) {
      case DATABASE:
        identity = hiveIdGenerator.generateDbIdentity(context.getSource(),
            change.getDatabaseName());
        break;
      case TABLE:
        identity = hiveIdGenerator.generateTableIdentity(
            context.getSource().getIdentity(),
            change.getDatabaseName(), change.getTableName());
        break;
      default:
        LOG.error("Unrecognized HMSChange entityType {}", change.getChangeEntityType());
        break;
    }
    return identity;
  }

  private void setEntityAndDescendantsState(String identity, Boolean updateState) {
    Set<String> descendants = Sets.newHashSet();
    getAllDescendants(identity, descendants);
    for (String entityId : descendants) {
      state.getEntities().get(entityId).updated = updateState;
    }
  }

  /**
   * The identity is added before the lookup, so an entity missing from the entity manager still
   * counts itself. Tables and views recurse into their children, and databases recurse into their
   * tables and views; other types are leaves.
   */
  private void getAllDescendants(String identity, Set<String> descendantIdentities) {
    // Add the current entity to the list of all descendants
    descendantIdentities.add(identity);

    Optional<Entity> optionalEn =
        trans.getEm().findById(identity);
    if (!optionalEn.isPresent()) {
      return;
    }
    Entity en = optionalEn.get();

    Collection<? extends Entity> children = Collections.emptySet();

    // If the entity is a table get the all the children (based on metadata only) and
    // invoke recursively on the children
    if (EntityType.TABLE == en.getType() || EntityType.VIEW == en.getType()) {
      // For performance consider retrieving only the identity field
      children = dao.getAllChildren(trans.getEm(), en.getId(), Collections.singletonList(
          "identity"));

      // Else if the entity is a database get the tables and views (based on metadata
      // only) for the database and invoke recursively on the children
    } else if (EntityType.DATABASE == en.getType()) {

      // For performance consider retrieving only the identity field
      children = dao.getTablesAndViewsForDatabase(trans.getRm(), trans.getEm(), en);
    }

    for (Entity child : children) {
      getAllDescendants(child.getIdentity(), descendantIdentities);
    }
  }
}
