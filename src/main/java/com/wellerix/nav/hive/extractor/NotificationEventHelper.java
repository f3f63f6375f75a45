package com.wellerix.nav.hive.extractor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.hive.metastore.api.NotificationEvent;

/**
 * Helper class for creating NotificationEvent objects.
 */
public class NotificationEventHelper {

  /**
   * Starts at 0 and rises by one per created event, so events get IDs 0, 1, 2 and so on.
   */
  private long eventId;
  private ObjectMapper mapper = new ObjectMapper();

  /**
   * Create a notification event message map.
   * @param eventType event type, deciding whether the partition goes under
   *     "partitions" or "keyValue"
   * @param key partition key
   * @param val partition value
   * @return Generated map
   */
  public Map<String, Object> createPartitionMsgMap(String eventType, String key,
      String val) {
    LinkedHashMap partition = new LinkedHashMap();
    Map<String, Object> ret = new HashMap();
    partition.put(key, val);
    // ADD_PARTITION and DROP_PARTITION get a one-element list under "partitions"; every other type
    // gets the bare map under "keyValue".
    if (eventType.equals("ADD_PARTITION") || eventType.equals("DROP_PARTITION")) {
      ret.put("partitions", Arrays.asList(partition));
    } else {
      ret.put("keyValue", partition);
    }
    return ret;
  }

  /**
   * The event and its JSON message carry the current eventId. A null table leaves out both the
   * table name and the "table" key.
   */
  public NotificationEvent createNotificationEvent(String type, String database,
    String table, Map<String, Object> msgExtras) throws Exception {
    NotificationEvent event = new NotificationEvent();
    event.setEventId(eventId);
    event.setEventType(type);
    event.setDbName(database);
    if (table != null) {
      event.setTableName(table);
    }

    Map<String, Object> notificationMsg = Maps.newHashMap();
    // The timestamp reuses the event ID, so timestamps rise with event IDs.
    notificationMsg.put("timestamp", eventId);
    notificationMsg.put("db", database);
    if (table != null) {
      notificationMsg.put("table", table);
    }
    notificationMsg.put("eventType", type);
    notificationMsg.put("server", "");
    notificationMsg.put("servicePrincipal", "");
    // Extras go in last, so they override standard keys such as "db" on collision.
    if (msgExtras != null) {
      notificationMsg.putAll(msgExtras);
    }

    event.setMessage(mapper.writeValueAsString(notificationMsg));
    // This comes after serialization, so the message and the event share the same ID.
    eventId += 1;
    return event;
  }

}
