package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

public class HiveExtractorState {

  public enum HiveEntityType {
    DATABASE, TABLE, VIEW, PARTITION, COLUMN
  }

  /**
   * Per-identity record of the last hash and kind. Since updated is not serialized, it is null for
   * every entity after loading, so anything not touched during a scan is later reported as
   * deleted.
   */
  public static class HiveEntity {
    public byte[] hash;
    public HiveEntityType type;

    /**
     * The 'updated' field represents the processing status of an entity:
     * null: entity was already deleted (not in the current scan)
     * true: entity has been seen in the current scan and it was changed
     *       compared to last scan
     * false: entity has been seen in the current scan, but it was unchanged
     *       compared to last scan
     */
    @JsonIgnore
    public Boolean updated;
  }

  @JsonProperty
  private Map<String, HiveEntity> entities;
  @JsonIgnore
  private int upToDateCount;

  public HiveExtractorState() {
  }

  /**
   * Updates (if needed) the hash value of the given entity and returns
   * true iff the entity has been changed. If the entity is not found, then this
   * method creates it, sets its hash value and returns true.
   */
  public boolean updateEntity(HiveEntityType type, String identity,
      HashCode hash) {
    HiveEntity e = findOrCreateEntity(type, identity);
    return updateEntity(hash, e);
  }

  private boolean updateEntity(HashCode hash, HiveEntity e) {
    // A new entity has a null hash, so it never matches and always counts as changed.
    if (Arrays.equals(hash.asBytes(), e.hash)) {
      e.updated = false;
      upToDateCount++;
      return false;
    } else {
      e.hash = hash.asBytes();
      e.updated = true;
      return true;
    }
  }

  /**
   * Updates (if needed) the hash value of the given entity and returns
   * the entity that should be persisted. This method returns:
   * (1) null iff the column set existed and it did not change
   * (2) the new column set if it is the first encounter of this id or if it has
   * changed and it is of the same type (table and table or view and view)
   * (3) a new column set of the opposite type (table for view or view for table)
   *
   * This method also has the responsibility of updating the cached hash and
   * type of this column set.
   *
   * @param type is the entity type
   * @param newEntity is the new column set that has been extracted
   * @param hash is the column set hash value
   * @return a column set to persist or null
   */
  public NamedColumnSet updateColumnSetEntity(HiveEntityType type,
      NamedColumnSet newEntity, HashCode hash) {
    HiveEntity foundEntity = findOrCreateEntity(type, newEntity.getIdentity());

    // A freshly created entry takes the requested type, so a first encounter always goes through
    // the plain hash check.
    if (type.equals(foundEntity.type)) {
      return updateEntity(hash, foundEntity) ? newEntity : null;
    }

    // The stored kind differs from the extracted one. What gets returned is a placeholder of the
    // old kind with a null type and blanked fields, not newEntity. The state switches to the new
    // kind and is marked changed.
    NamedColumnSet existingEntity = null;
    // This is an EntityType rather than a HiveEntityType. Anything other than TABLE or VIEW leaves
    // existingEntity null and fails the check below, after the hash has already been stored.
    if (newEntity.getType().equals(EntityType.TABLE)) {
      // The user has changed a view into a table
      Preconditions.checkState(foundEntity.type.equals(HiveEntityType.VIEW));
      existingEntity = new HView(newEntity.getIdentity(), newEntity.getSourceId());
      existingEntity.setType(null); // 'delete' this entity
      ((HView) existingEntity).setQueryText("");
      foundEntity.type = HiveEntityType.TABLE;
    } else if (newEntity.getType().equals(EntityType.VIEW)) {
      // The user has changed a table into a view
      Preconditions.checkState(foundEntity.type.equals(HiveEntityType.TABLE));
      existingEntity = new HTable(newEntity.getIdentity(), newEntity.getSourceId());
      HTable existingTable = (HTable) existingEntity;
      existingTable.setFileSystemPath("");
      existingTable.setInputFormat("");
      existingTable.setOutputFormat("");
      existingTable.setCompressed(false);
      existingTable.setPartColNames(Collections.<String>emptyList());
      existingTable.setSortByColNames(Collections.<String>emptyList());
      existingTable.setSerdeName("");
      existingTable.setSerdeLibName("");
      existingTable.setTechnicalProperties(Collections.<String, String>emptyMap());
      existingTable.setOwner("");
      existingEntity.setType(null); // 'delete' this entity
      foundEntity.type = HiveEntityType.VIEW;
    }
    // upToDateCount is left alone here, because a kind switch counts as a change.
    foundEntity.hash = hash.asBytes();
    foundEntity.updated = true;
    Preconditions.checkState(existingEntity != null);
    return existingEntity;
  }

  public boolean hasChanges() {
    // A null map means nothing has been scanned, so there are no changes. With 5 entities and 5
    // unchanged this is false. A new, changed or unseen entity makes it true.
    return entities != null && upToDateCount != entities.size();
  }

  /**
   * Finds the entities that have been removed (i.e., not seen in the current
   * scan). This method also removes the deleted entities from the state.
   * @return the deleted entities
   */
  public Map<String, HiveEntity> findAndClearDeleted() {
    // Returns an immutable empty map that callers must not modify.
    if (entities == null || entities.isEmpty()) {
      return Collections.emptyMap();
    }

    Map<String, HiveEntity> deleted = Maps.newHashMap();
    Iterator<Map.Entry<String, HiveEntity>> it = entities.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, HiveEntity> e = it.next();
      if (e.getValue().updated == null) {
        // This is a deleted entity. Remove from the state
        it.remove();
        deleted.put(e.getKey(), e.getValue());
      }
    }

    return deleted;
  }

  private HiveEntity findOrCreateEntity(HiveEntityType type, String identity) {
    if (entities == null) {
      entities = Maps.newHashMap();
    }

    HiveEntity e = entities.get(identity);
    if (e == null) {
      e = new HiveEntity();
      e.type = type;
      entities.put(identity, e);
    }
    // TABLE and VIEW lookups may land on an entry of the other kind, which updateColumnSetEntity
    // resolves. Every other type must match the stored one or an IllegalStateException is thrown.
    Preconditions.checkState(type.equals(HiveEntityType.TABLE)
        || type.equals(HiveEntityType.VIEW) || type.equals(e.type),
        "Inconsistent entity type. Found type " + e.type + " expected type " + type);
    return e;
  }

  /**
   * Use with care! This method resets the processing status of all
   * the entities.
   */
  @VisibleForTesting
  void resetAll(Boolean initialState) {
    // Requires a non-null map. Only false counts every entity as up to date; true or null resets
    // the count to 0.
    for (HiveEntity e : entities.values()) {
      e.updated = initialState;
    }
    upToDateCount = (initialState != null && initialState == false) ? entities.size() : 0;
  }
}
