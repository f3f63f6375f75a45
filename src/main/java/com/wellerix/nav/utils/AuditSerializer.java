/*
 * Streams an iterator of ApiAudit records into a JSON array, one object per record. For each
 * record, serialize collects column values into a map of name to a (value, type tag) pair, first
 * from eight fixed columns and then from the non-COMMON audit event fields, keeping only those
 * that shouldWriteOutField accepts. writeOutField then emits the map, either in map order or in
 * the order given by colOrder.
 */
package com.wellerix.nav.utils;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.nav.api.model.AuditEventField;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.joda.time.Instant;

public class AuditSerializer extends StdSerializer<Iterator<ApiAudit>> {
  List<AuditEventField> auditEventFields;
  Collection<String> requiredNavFields, requiredAuditFields, colOrder;
  /**
   * Type tags stored in a pair's second slot; writeOutField emits only these two, so a pair with
   * any other tag writes nothing.
   */
  static String STRING = "string";
  static String BOOLEAN = "boolean";

  public AuditSerializer(List<AuditEventField> auditEventFields, final Collection<String>
      requiredNavFields, final Collection<String> requiredAuditFields, final Collection<String>
      colOrder) {
    // The two-argument StdSerializer constructor accepts the raw Iterator class for a generically
    // typed handled type.
    super(Iterator.class, false);
    this.auditEventFields = auditEventFields;
    this.requiredAuditFields = requiredAuditFields;
    this.requiredNavFields = requiredNavFields;
    this.colOrder = colOrder;
  }

  /**
   * A null collection admits every field of its kind; otherwise fixed columns are checked against
   * requiredNavFields and event fields against requiredAuditFields through
   * CommonUtils.collectionContainsCaseInsensitive.
   */
  private boolean shouldWriteOutField(String propertyName, boolean isNavField){
    // null indicates all fields required
    if (isNavField && requiredNavFields == null) return true;
    if (!isNavField && requiredAuditFields == null) return true;
    return isNavField ? CommonUtils.collectionContainsCaseInsensitive(requiredNavFields,
        propertyName) : CommonUtils.collectionContainsCaseInsensitive(requiredAuditFields,
        propertyName);
  }

  private void writeOutField(JsonGenerator generator, String colName, Pair<String, String> colValType) throws
      IOException {
    // Boolean.parseBoolean turns only "true", ignoring case, into true; any other text, including
    // null, becomes false.
    String type = colValType.getValue1();
    String colVal = colValType.getValue0();
    if (STRING.equals(type))
      generator.writeStringField(colName, colVal);
    else if (BOOLEAN.equals(type))
      generator.writeBooleanField(colName, Boolean.parseBoolean(colVal));
  }

  @Override
  public void serialize(Iterator<ApiAudit> value, JsonGenerator generator, SerializerProvider
      provider) throws IOException {
    Map<String, Pair<String, String>> colValPairs = Maps.newHashMap();
    generator.writeStartArray();
    while (value.hasNext()) {
      ApiAudit apiAudit = value.next();
      boolean atleastOneColPresent = false;
      if (shouldWriteOutField("Timestamp", true)) {
        // Joda's Instant renders the timestamp as an ISO-8601 string.
        colValPairs.put("Timestamp", new Pair<>(new Instant(apiAudit.getTimestamp())
            .toString(), STRING));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("Username", true)) {
        colValPairs.put("Username", new Pair<>(apiAudit.getUsername(), STRING));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("IP Address", true)) {
        colValPairs.put("IP Address", new Pair<>(apiAudit.getIpAddress(), STRING));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("Service Name", true)) {
        colValPairs.put("Service Name", new Pair<>(apiAudit.getService(), STRING));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("Operation", true)) {
        colValPairs.put("Operation", new Pair<>(apiAudit.getCommand(), STRING));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("Resource", true)) {
        colValPairs.put("Resource", new Pair<>(apiAudit.getResource(), STRING));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("Allowed", true)) {
        // Stored as text under the BOOLEAN tag and parsed back when written, so it lands in JSON
        // as true or false.
        colValPairs.put("Allowed", new Pair<>(String.valueOf(apiAudit.getAllowed()), BOOLEAN));
        atleastOneColPresent = true;
      }
      if (shouldWriteOutField("Impersonator", true)) {
        colValPairs.put("Impersonator", new Pair<>(apiAudit.getImpersonator(), STRING));
        atleastOneColPresent = true;
      }
      Map<String, String> serviceValues = apiAudit.getServiceValues();
      for (AuditEventField eventField : auditEventFields) {
        // COMMON fields are skipped; the others are read from serviceValues by lower-cased column
        // name, emitted under their display name, and filtered against requiredAuditFields.
        if (!eventField.getServiceType().equalsIgnoreCase("COMMON")) {
          String columnName = eventField.getColumnName().toLowerCase();
          if (shouldWriteOutField(eventField.getDisplayName(), false)) {
            colValPairs.put(eventField.getDisplayName(), new Pair<>(serviceValues.get(columnName), STRING));
            atleastOneColPresent = true;
          }
        }
      }
      // A record with no selected column writes no object, so the array can hold fewer objects
      // than records read.
      if (atleastOneColPresent) {
        generator.writeStartObject();

        // Make sure that it is cheap to check if there is no
        // column order specified and get out of this IF if possible.
        if (colOrder.size() == 0) {
          // HashMap iteration order is unspecified, so column order may vary here.
          for (Map.Entry<String, Pair<String, String>> entry : colValPairs.entrySet())
            writeOutField(generator, entry.getKey(), entry.getValue());
        } else {
          // Now parse the order string into the generator. Make sure
          // that we only write all the values present in the current
          // audit event record.
          for (String colName : colOrder) {
            // Lookup is exact, so a colOrder name absent from the collected keys or differing from
            // them in case is skipped, and collected columns not named in colOrder are left out.
            Pair<String, String> val = colValPairs.get(colName);
            if (val != null) {
              writeOutField(generator, colName, val);
            }
          }
        }
        generator.writeEndObject();
      }
    }
    // An empty iterator yields [].
    generator.writeEndArray();
  }
}
