// Stand-in for the cluster manager server, which commands a cluster and is not rebuilt: answers
// an analytics query (POST /api/v4/audits/analytics) over the audit events of its data file. The
// table <TYPE>_AUDIT_EVENTS holds the events of the services of that type, one row each, with the
// columns ID, EVENT_TIME, SERVICE_NAME, USERNAME, IMPERSONATOR, IP_ADDR, OPERATION, RESOURCE,
// ALLOWED (1/0) and one column per serviceValues key (upper case). Rows are filtered (VALUE,
// RANGE), then either selected or grouped (FACTOR) with COUNT metrics, within the top limit; the
// cursor table (PARTITION_NAME, MAX_ID) tells which rows an earlier read already returned.
package com.wellerix.standin.cm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class AuditAnalytics {

  private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
  private static final String SUFFIX = "_AUDIT_EVENTS";

  private final JsonNode data;

  AuditAnalytics(JsonNode data) {
    this.data = data;
  }

  /** {"tables": [the data table, the cursor table]}. */
  JsonNode execute(JsonNode query) {
    String source = query.path("source").asText();
    if (!source.toUpperCase(Locale.ROOT).endsWith(SUFFIX)) {
      throw new IllegalArgumentException("Unknown audit table: " + source);
    }
    long readUpTo = cursorMaxId(query.path("cursor"), source);
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    for (Map<String, Object> row : rows(serviceType(source))) {
      if ((Long) row.get("ID") > readUpTo && meetsFilters(row, query.path("filters"))) {
        rows.add(row);
      }
    }
    int offset = query.path("top").path("offset").asInt(0);
    int limit = query.path("top").path("limit").isNumber()
        ? query.path("top").path("limit").asInt() : Integer.MAX_VALUE;
    Map<String, List<Object>> columns = new LinkedHashMap<String, List<Object>>();
    long lastId = readUpTo;
    if (query.path("groupby").size() > 0) {
      lastId = group(rows, query, offset, limit, columns, lastId);
    } else {
      for (JsonNode select : query.path("select")) {
        columns.put(name(select), new ArrayList<Object>());
      }
      for (int i = 0; i < rows.size() && i < (long) offset + limit; i++) {
        Map<String, Object> row = rows.get(i);
        lastId = (Long) row.get("ID");
        if (i >= offset) {
          for (JsonNode select : query.path("select")) {
            columns.get(name(select)).add(row.get(select.path("field").asText()));
          }
        }
      }
    }
    ObjectNode out = NODES.objectNode();
    ArrayNode tables = out.putArray("tables");
    table(tables.addObject(), source, false, columns);
    Map<String, List<Object>> cursor = new LinkedHashMap<String, List<Object>>();
    cursor.put("PARTITION_NAME", new ArrayList<Object>());
    cursor.put("MAX_ID", new ArrayList<Object>());
    cursor.get("PARTITION_NAME").add(source);
    cursor.get("MAX_ID").add(Long.toString(lastId));
    table(tables.addObject(), source, true, cursor);
    return out;
  }

  /**
   * Groups the rows, oldest ID first, by the values of the group-by fields and counts each group;
   * the rows are taken up to the one that would open a group past offset + limit. Returns the ID
   * of the last row taken.
   */
  private static long group(List<Map<String, Object>> rows, JsonNode query, int offset,
      int limit, Map<String, List<Object>> columns, long lastId) {
    Map<List<Object>, int[]> groups = new LinkedHashMap<List<Object>, int[]>();
    JsonNode metrics = query.path("metrics");
    for (Map<String, Object> row : rows) {
      List<Object> key = new ArrayList<Object>();
      for (JsonNode g : query.path("groupby")) {
        if (!"FACTOR".equals(g.path("type").asText())) {
          throw new IllegalArgumentException("Unsupported group-by: " + g.path("type").asText());
        }
        key.add(row.get(g.path("field").asText()));
      }
      int[] counts = groups.get(key);
      if (counts == null) {
        if (groups.size() >= (long) offset + limit) {
          break;
        }
        counts = new int[metrics.size()];
        groups.put(key, counts);
      }
      int m = 0;
      for (JsonNode metric : metrics) {
        if (!"COUNT".equals(metric.path("operation").asText())) {
          throw new IllegalArgumentException("Unsupported metric: " + metric.path("operation"));
        }
        String field = metric.path("field").isTextual() ? metric.path("field").asText() : null;
        counts[m++] += field == null || row.get(field) != null ? 1 : 0;
      }
      lastId = (Long) row.get("ID");
    }
    for (JsonNode g : query.path("groupby")) {
      columns.put(name(g), new ArrayList<Object>());
    }
    for (JsonNode metric : metrics) {
      columns.put(metric.path("displayName").asText(), new ArrayList<Object>());
    }
    int i = 0;
    for (Map.Entry<List<Object>, int[]> group : groups.entrySet()) {
      if (i++ < offset) {
        continue;
      }
      Iterator<List<Object>> column = columns.values().iterator();
      for (Object value : group.getKey()) {
        column.next().add(value);
      }
      for (int count : group.getValue()) {
        column.next().add(count);
      }
    }
    return lastId;
  }

  private static String name(JsonNode selectOrGroup) {
    return selectOrGroup.path("displayName").isTextual()
        ? selectOrGroup.path("displayName").asText() : selectOrGroup.path("field").asText();
  }

  private static void table(ObjectNode table, String name, boolean cursor,
      Map<String, List<Object>> columns) {
    table.put("name", name).put("cursorTable", cursor);
    ArrayNode cols = table.putArray("data");
    for (Map.Entry<String, List<Object>> c : columns.entrySet()) {
      ArrayNode values = cols.addObject().put("name", c.getKey()).putArray("data");
      for (Object v : c.getValue()) {
        values.addPOJO(v);
      }
    }
  }

  /** The MAX_ID of the cursor row of this table, 0 (nothing read yet) when there is none. */
  private static long cursorMaxId(JsonNode cursor, String source) {
    JsonNode partitions = null;
    JsonNode maxIds = null;
    for (JsonNode column : cursor.path("data")) {
      if ("PARTITION_NAME".equals(column.path("name").asText())) {
        partitions = column.path("data");
      } else if ("MAX_ID".equals(column.path("name").asText())) {
        maxIds = column.path("data");
      }
    }
    if (partitions != null && maxIds != null) {
      for (int i = 0; i < partitions.size(); i++) {
        if (source.equals(partitions.get(i).asText())) {
          return Long.parseLong(maxIds.get(i).asText());
        }
      }
    }
    return 0;
  }

  private static String serviceType(String source) {
    return source.substring(0, source.length() - SUFFIX.length()).toUpperCase(Locale.ROOT);
  }

  /** The rows of the events of the services of that type; IDs count the file's audits from 1. */
  private List<Map<String, Object>> rows(String serviceType) {
    Map<String, String> types = new HashMap<String, String>();
    for (JsonNode cluster : data.path("clusters")) {
      for (JsonNode service : cluster.path("services")) {
        types.put(service.path("name").asText(), service.path("type").asText());
      }
    }
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    long id = 0;
    for (JsonNode audit : data.path("audits")) {
      id++;
      if (!serviceType.equals(types.get(audit.path("service").asText()))) {
        continue;
      }
      Map<String, Object> row = new HashMap<String, Object>();
      for (Iterator<Map.Entry<String, JsonNode>> it = audit.path("serviceValues").fields();
          it.hasNext();) {
        Map.Entry<String, JsonNode> e = it.next();
        row.put(e.getKey().toUpperCase(Locale.ROOT), e.getValue().asText());
      }
      row.put("ID", id);
      row.put("EVENT_TIME", CmStandInServer.eventTime(audit));
      row.put("SERVICE_NAME", text(audit, "service"));
      row.put("USERNAME", text(audit, "username"));
      row.put("IMPERSONATOR", text(audit, "impersonator"));
      row.put("IP_ADDR", text(audit, "ipAddress"));
      row.put("OPERATION", text(audit, "command"));
      row.put("RESOURCE", text(audit, "resource"));
      row.put("ALLOWED", audit.path("allowed").asBoolean(true) ? 1 : 0);
      rows.add(row);
    }
    return rows;
  }

  private static String text(JsonNode audit, String field) {
    return audit.path(field).isValueNode() ? audit.path(field).asText() : null;
  }

  /**
   * Every filter holds: VALUE, the row's value is one of the values (compared as text); RANGE,
   * it lies between min and max (numbers as numbers); exclude turns a filter around.
   */
  private static boolean meetsFilters(Map<String, Object> row, JsonNode filters) {
    for (JsonNode f : filters) {
      Object value = row.get(f.path("field").asText());
      boolean in;
      if ("VALUE".equals(f.path("type").asText())) {
        in = false;
        for (JsonNode v : f.path("values")) {
          in |= value != null && v.asText().equals(value.toString());
        }
      } else if ("RANGE".equals(f.path("type").asText())) {
        boolean inclusive = f.path("inclusive").asBoolean();
        int min = value == null ? -1 : compare(value, f.path("min"), 1);
        int max = value == null ? 1 : compare(value, f.path("max"), -1);
        in = inclusive ? min >= 0 && max <= 0 : min > 0 && max < 0;
      } else {
        throw new IllegalArgumentException("Unsupported filter: " + f.path("type").asText());
      }
      if (in == f.path("exclude").asBoolean()) {
        return false;
      }
    }
    return true;
  }

  /** value against a bound: below 0, 0 or above 0; a null bound is passed by every value. */
  private static int compare(Object value, JsonNode bound, int unbounded) {
    if (bound.isMissingNode() || bound.isNull()) {
      return unbounded;
    }
    return value instanceof Number
        ? Double.compare(((Number) value).doubleValue(), bound.asDouble())
        : value.toString().compareTo(bound.asText());
  }
}
