package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.HiveExtractorContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for consuming a set of Metastore change notifications and
 * merging the semantics of these changes according to the hierarchy of the model. We use
 * Jackson to parse the JSON event messages into plain Java structures (LinkedHashMaps).
 */
public class ChangeNotificationMerger {
  private static final Logger LOG = LoggerFactory.getLogger(
      ChangeNotificationMerger.class);

  @VisibleForTesting
  static final String ADD_PARTITION_EVENT = "ADD_PARTITION";
  static final String DROP_PARTITION_EVENT = "DROP_PARTITION";
  static final String ALTER_PARTITION_EVENT = "ALTER_PARTITION";

  static final String CREATE_TABLE_EVENT = "CREATE_TABLE";
  static final String ALTER_TABLE_EVENT = "ALTER_TABLE";
  static final String DROP_TABLE_EVENT = "DROP_TABLE";

  static final String CREATE_DATABASE_EVENT = "CREATE_DATABASE";
  static final String DROP_DATABASE_EVENT = "DROP_DATABASE";

  private static final String CREATE_TYPE_PREFIX = "CREATE_";
  private static final String ALTER_TYPE_PREFIX = "ALTER_";
  private static final String DROP_TYPE_PREFIX = "DROP_";
  private static final String ADD_TYPE_PREFIX = "ADD_";

  /**
   * One entry per database name. Because this is a HashMap, the order of databases in getChanges
   * is unspecified.
   */
  private final Map<String, DatabaseChange> changes = Maps.newHashMap();

  private final ObjectMapper mapper = new ObjectMapper();

  private final HiveExtractorContext context;

  public ChangeNotificationMerger(HiveExtractorContext context) {
    this.context = context;
  }

  /**
   * An entry with a null kind is created even for table or partition events. Such an entry only
   * carries its children.
   */
  private DatabaseChange getDatabaseChange(String dbName) {
    DatabaseChange dbChange = changes.get(dbName);
    if (dbChange == null) {
      dbChange = new DatabaseChange(dbName);
      changes.put(dbName, dbChange);
    }
    return dbChange;
  }

  /**
   * Events must arrive in order, because a later kind for the same entity overwrites an earlier
   * one.
   */
  public void addNotificationEvent(NotificationEvent notificationEvent) {
    // Parse the event msg. We return a LinkedHashMap for each event
    LinkedHashMap<String, Object> eventMsg = parseEventMsg(notificationEvent.getMessage());
    // This covers a blank message and a message that could not be parsed as JSON.
    if (eventMsg == null) {
      LOG.warn("Ignoring change notification with invalid event message for {}:{}:{}",
          notificationEvent.getDbName(), notificationEvent.getEventTime(),
          notificationEvent.getTableName());
      return;
    }
    String eventType = notificationEvent.getEventType();
    // Types without a known prefix return before any database entry is created. Types with a known
    // prefix but no handler below are logged only after the entry exists.
    Change.ChangeKind changeKind = parseNotificationType(notificationEvent.getEventType());
    if (changeKind == null) return;
    DatabaseChange dbChange = getDatabaseChange(notificationEvent.getDbName());
    if (eventType.equals(CREATE_DATABASE_EVENT) || eventType.equals(DROP_DATABASE_EVENT)) {
      // Create/Drop events on databases do not contain any additional information
      dbChange.setChangeKind(changeKind);
    } else if (eventType.equals(CREATE_TABLE_EVENT) || eventType.equals(ALTER_TABLE_EVENT)
        || eventType.equals(DROP_TABLE_EVENT)) {
      // We do not generate any special event for table rename. We first check if the
      // table was renamed. For this, the event msg must have a "table" field that is
      // different from the table name on the event.
      String originTable = (String) eventMsg.get("table");
      // Applies to CREATE, ALTER and DROP alike. Example: with event table "t2" and message table
      // "t1", "t1" becomes DELETED and "t2" becomes CREATED, whatever the event kind was.
      if (originTable != null && !originTable.equals(notificationEvent.getTableName())) {
        // A rename is recorded as two changes: the old table is marked DELETED so its
        // state is removed, and the new table is marked CREATED.
        dbChange.applyNamedColumnSetChange(originTable, Change.ChangeKind.DELETED);
        dbChange.applyNamedColumnSetChange(notificationEvent.getTableName(),
            Change.ChangeKind.CREATED);
      } else {
        dbChange.applyNamedColumnSetChange(notificationEvent.getTableName(), changeKind);
      }
    } else if (eventType.equals(ADD_PARTITION_EVENT) || eventType.equals(DROP_PARTITION_EVENT)) {
      // For ADD/DROP partitions, we may have multiple partitions on the event message
      List<Map.Entry<String, String>> partitions =
          getPartitions(
            notificationEvent.getDbName(), notificationEvent.getTableName(),
            eventMsg, notificationEvent.getEventType());
      for (Map.Entry<String, String> partition : partitions) {
        // The key of each entry is the partition identity and the value is the name. They match
        // the (partitionName, partitionIdentity) parameters in that order.
        dbChange.applyPartitionChange(notificationEvent.getTableName(), partition.getValue(),
            partition.getKey(), changeKind);
      }
    } else if (eventType.equals(ALTER_PARTITION_EVENT)) {
      // For ALTER partitions, the whole table is marked as modified
      dbChange.applyNamedColumnSetChange(notificationEvent.getTableName(),
          Change.ChangeKind.MODIFIED);
    } else {
      LOG.error("Ignoring unsupported event type: {}", eventType);
    }
  }

  private List<Map.Entry<String, String>> getPartitions(String databaseName, String tableName,
      LinkedHashMap<String, Object> eventMsg, String eventType) {
    if (eventType.equals(ALTER_PARTITION_EVENT)) {
      @SuppressWarnings("unchecked")
      LinkedHashMap<String, String> partition =
          (LinkedHashMap<String, String>) eventMsg.get("keyValues");
      if (MapUtils.isEmpty(partition)) {
        LOG.warn("ALTER_PARTITION event without 'keyValues' property in msg");
        return Collections.emptyList();
      }
      return Arrays.asList(getPartitionName(databaseName, tableName, partition));
    } else if (eventType.equals(ADD_PARTITION_EVENT) || eventType.equals(DROP_PARTITION_EVENT)) {
      @SuppressWarnings("unchecked")
      List<LinkedHashMap<String, String>> partitions =
          (List<LinkedHashMap<String, String>>) eventMsg.get("partitions");
      if (CollectionUtils.isEmpty(partitions)) {
        LOG.warn("ADD_PARTITION without 'partitions' property in msg");
        return Collections.emptyList();
      }
      List<Map.Entry<String, String>> partitionNames =
          new ArrayList<Map.Entry<String, String>>(partitions.size());
      for (LinkedHashMap<String, String> partition : partitions) {
        // Empty partition maps are skipped, so the result can be shorter than the message's list.
        if (MapUtils.isEmpty(partition)) {
          continue;
        }
        partitionNames.add(getPartitionName(databaseName, tableName, partition));
      }
      return partitionNames;
    } else {
      LOG.error("Unknown partition event type: {}", eventType);
      return Collections.emptyList();
    }
  }

  /**
   * Returns the partition identity and partition name from the notifications.
   * It takes a map of something like this
   * {yearid:"2011",quarterid:"4",monthid:"10"}
   * and converts this to 2011;4;10 for the identity
   * and yearid=2011/quarterid=4/monthid=10 for the name, in this order.
   * The order of the key-value pairs is important
   */
  private Map.Entry<String, String> getPartitionName(String databaseName, String tableName,
      LinkedHashMap<String, String> partition) {
    if (MapUtils.isEmpty(partition)) {
      return null;
    }
    // Entries follow the order of the LinkedHashMap, which is the order of the JSON fields. The
    // check above guarantees at least one entry, so each trailing separator exists to delete.
    StringBuilder name = new StringBuilder(), identity = new StringBuilder();
    for (Map.Entry<String, String> entry : partition.entrySet()) {
      name.append(entry.getKey()).append("=").append(entry.getValue()).append("/");
      identity.append(entry.getValue()).append(";");
    }
    // delete the last ; and / characters
    name.deleteCharAt(name.length() - 1);
    identity.deleteCharAt(identity.length() - 1);
    // The raw identity, such as 2011;4;10, is scoped by the source, the database and the table
    // before it is used as the key.
    return new AbstractMap.SimpleEntry<String, String>(
        context.getHiveIdGenerator().generatePartitionIdentity(context.getSource(),
            databaseName, tableName, identity.toString()),
        name.toString());
  }

  /**
   * Output order is each database, then each of its tables, with every table followed by its
   * partitions. Parents with a null kind are omitted, but their children are still emitted.
   */
  public Iterator<Change> getChanges() {
    List<Change> changeList =  new ArrayList<Change>();
    for (DatabaseChange dbChange : changes.values()) {
      if (dbChange.getChangeKind() != null) {
        changeList.add(dbChange);
      }
      Iterator<NamedColumnSetChange> ncChangeIt = dbChange.getNamedColumnSetChanges();
      while (ncChangeIt.hasNext()) {
        NamedColumnSetChange change = ncChangeIt.next();
        if (change.getChangeKind() != null) {
          changeList.add(change);
        }
        Iterator<PartitionChange> pChangeIt = change.getPartitionChanges();
        while (pChangeIt.hasNext()) {
          PartitionChange pChange = pChangeIt.next();
          changeList.add(pChange);
        }
      }
    }
    return changeList.iterator();
  }

  private Change.ChangeKind parseNotificationType(String type) {
    // ADD_ is treated as a creation. Matching is by prefix only, so the rest of the type name
    // plays no part here.
    if (type.startsWith(CREATE_TYPE_PREFIX) || type.startsWith(ADD_TYPE_PREFIX)) {
      return Change.ChangeKind.CREATED;
    } else if (type.startsWith(DROP_TYPE_PREFIX)) {
      return Change.ChangeKind.DELETED;
    } else if (type.startsWith(ALTER_TYPE_PREFIX)) {
      return Change.ChangeKind.MODIFIED;
    } else {
      LOG.error("Unsupported notification type {}", type);
      return null;
    }
  }

  private LinkedHashMap<String, Object> parseEventMsg(String eventMsg) {
    if (eventMsg == null || eventMsg.trim().isEmpty()) {
      return null;
    }
    try {
      @SuppressWarnings("unchecked")
      LinkedHashMap<String, Object> kv = mapper.readValue(eventMsg, LinkedHashMap.class);
      return kv;
    } catch (IOException e) {
      LOG.error("Unable to parse change notification msg: {}", eventMsg);
      return null;
    }
  }
}
