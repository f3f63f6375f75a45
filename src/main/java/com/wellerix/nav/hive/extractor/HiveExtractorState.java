package com.wellerix.nav.hive.extractor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class HiveExtractorState extends AbstractHiveExtractorState {
  /**
   * The extraction level of the current iteration.
   */
  public enum ExtractionLevel {
    // Entity hashes decide what gets extracted.
    NONE,
    // Only need to extract tables, not columns.
    TABLES,
    // Need to extract tables and columns.
    FULL_EXTRACTION,
  }

  @JsonProperty
  @VisibleForTesting
  public Map<String, HiveEntity> entities;

  @JsonProperty
  private ExtractionLevel extractionLevel = ExtractionLevel.NONE;

  @JsonProperty
  // Holds the latest event id from the metastore HMS event stream.
  public Long lastExtractedEventId;

  /**
   * The map is created lazily, so callers never get null even after a deserialized state that
   * lacked entities.
   */
  @Override
  public Map<String, HiveEntity> getEntities() {
    if (entities == null) {
      entities = Maps.newHashMap();
    }
    return entities;
  }

  public ExtractionLevel getExtractionLevel() {
    return extractionLevel;
  }

  public void setExtractionLevel(ExtractionLevel extractionLevel) {
    this.extractionLevel = extractionLevel;
  }

  /**
   * A null map reports no changes. Otherwise there are changes whenever the up-to-date count
   * differs from the number of tracked entities.
   */
  @Override
  public boolean hasChanges() {
    return entities != null && upToDateCount != entities.size();
  }

  // This is a no-op in this state.
  @Override
  public void markEntityForDeletion(HiveEntityType type, String identity) {}

  @Override
  public Map<String, HiveEntity> findAndClearDeleted() {
    if (entities == null || entities.isEmpty()) return Collections.emptyMap();

    Map<String, HiveEntity> deleted = Maps.newHashMap();
    Iterator<Map.Entry<String, HiveEntity>> it = entities.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, HiveEntity> e = it.next();
      // Entries that were not updated are treated as deleted.
      if (e.getValue().updated == null) {
        it.remove();
        deleted.put(e.getKey(), e.getValue());
      }
    }

    return deleted;
  }

  @Override
  public HiveEntity findOrCreateEntity(HiveEntityType type, String identity, String parentId) {
    Map<String, HiveEntity> entityMap = getEntities();
    HiveEntity e = entityMap.get(identity);
    if (e == null) {
      e = new HiveEntity();
      e.type = type;
      entities.put(identity, e);
    }
    // A request for TABLE or VIEW skips the type check, so an entry stored under another type is
    // returned unchanged. Any other type must match the stored type or an IllegalStateException is
    // thrown.
    Preconditions.checkState(type.equals(HiveEntityType.TABLE) || type.equals(HiveEntityType.VIEW) ||
      type.equals(e.type), "Inconsistent entity type. Found type " + e.type + " expected type " + type);
    return e;
  }

  @Override
  public boolean updateEntity(HiveEntityType type, String identity, String parentIdentity,
      HashCode hash) {
    // Without an extraction level, the entity hash decides whether it is extracted.
    if (extractionLevel == ExtractionLevel.NONE) {
      HiveEntity e = findOrCreateEntity(type, identity, parentIdentity);
      return checkEntityHash(hash, e);
    } else if (extractionLevel == ExtractionLevel.FULL_EXTRACTION) {
      // If we are running a full extraction, we want to send up everything.
      return true;
    } else {
      // Only tables are extracted at this level; columns are skipped.
      boolean ret;
      switch (type) {
        case DATABASE:
          ret = true;
          break;
        case TABLE:
          ret = true;
          break;
        case VIEW:
          ret = true;
          break;
        case COLUMN:
          // This is always false here, since only the TABLES level reaches this switch, so columns
          // are skipped.
          ret = extractionLevel == ExtractionLevel.FULL_EXTRACTION;
          break;
        case PARTITION:
          ret = true;
          break;
        default:
          throw new IllegalStateException("Invalid hive entity type: " + type);
      }
      return ret;
    }
  }
}
