/*
 * Indexes every SchemaField constant by its field name, so query builders can reject unknown names
 * and classify a field as numeric (Long) or date-time (Joda Instant).
 */
package com.wellerix.nav.analytics.solr;

import com.wellerix.nav.search.SchemaField;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;

public class FieldRegistry {
  private final Map<String, SchemaField> fields = Maps.newHashMap();

  public FieldRegistry() {
    for (SchemaField schemaField : SchemaField.values()) {
      String name = schemaField.getFieldName();
      fields.put(name, schemaField);
    }
  }

  /**
   * Returns null for a name no constant uses, which callers treat as an invalid field.
   */
  public SchemaField getField(String fieldName) {
    return fields.get(fieldName);
  }

  public boolean isNumeric(SchemaField field) {
    Preconditions.checkNotNull(field);
    return field.getType() == Long.class;
  }

  public boolean isDateTime(SchemaField field) {
    Preconditions.checkNotNull(field);
    return field.getType() == Instant.class;
  }
}
