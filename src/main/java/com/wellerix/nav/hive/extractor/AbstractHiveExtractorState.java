/*
 * Remembers, for each entity identity, the last content hash and entity kind, so an extraction can
 * tell which Hive entities changed since the previous one. Subclasses supply the storage through
 * getEntities, findOrCreateEntity and deletion tracking. This base class compares hashes, counts
 * the entities found unchanged, and handles an identity whose kind switched between table and
 * view. A true result from updateEntity, or a non-null result from updateColumnSetEntity, means
 * the caller has something to write.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Hive extractor state holds all necessary state from past and current
 * extractions in order to determine if metadata has changed and needs
 * an update in Nav.
 */
public abstract class AbstractHiveExtractorState {
  /**
   * Per-identity record: hash and type are serialized by Jackson but updated is not, so after
   * loading from storage updated is null until this run checks the entity.
   */
  public static class HiveEntity {
    public byte[] hash;
    public HiveEntityType type;

    @JsonIgnore
    public Boolean updated;
  }

  public static enum HiveEntityType {
    DATABASE, TABLE, VIEW, PARTITION, COLUMN;
  }

  /**
   * Counts how many hash checks in the current run found no change; checkEntityHash increments it
   * and resetAll overwrites it.
   */
  @JsonIgnore
  protected int upToDateCount;

  public abstract Map<String, ? extends HiveEntity> getEntities();

  public abstract boolean hasChanges();

  public abstract void markEntityForDeletion(HiveEntityType type,
      String identity);

  /**
   * Find and return all entities that were not previously used and clear the
   * entire state store.
   */
  public abstract Map<String, ? extends HiveEntity> findAndClearDeleted();

  protected abstract HiveEntity findOrCreateEntity(HiveEntityType type,
      String identity, String parent);

  public abstract boolean updateEntity(HiveEntityType type, String identity,
      String parent, HashCode newHash);

  /**
   * Databases have no parent, so null is passed.
   */
  public boolean updateDatabase(String identity, HashCode newHash) {
    return updateEntity(HiveEntityType.DATABASE, identity, null, newHash);
  }

  /**
   * Arrays.equals compares contents and returns false when the stored hash is null, so an entity
   * that was never hashed always counts as updated. A match leaves the hash alone and bumps
   * upToDateCount; a mismatch replaces the stored hash.
   */
  protected boolean checkEntityHash(HashCode newHash, HiveEntity e) {
    if (Arrays.equals(newHash.asBytes(), e.hash)) {
      e.updated = false;
      upToDateCount++;
      return false;
    } else {
      e.hash = newHash.asBytes();
      e.updated = true;
      return true;
    }
  }

  public NamedColumnSet updateColumnSetEntity(HiveEntityType type,
      NamedColumnSet newEntity, HashCode newHash) {
    return updateColumnSetEntity(type, newEntity, null, newHash);
  }

  /**
   * Returns what should be persisted, or null. When the stored kind equals type, it returns
   * newEntity if the hash changed and null if it did not. When the kind flipped between table and
   * view, it returns a blank entity of the old kind, with the same identity, ID and source ID,
   * instead of newEntity. Example: the stored kind is VIEW and newEntity is a TABLE, so an HView
   * with empty query text is returned and the stored kind becomes TABLE.
   */
  public NamedColumnSet updateColumnSetEntity(HiveEntityType type,
      NamedColumnSet newEntity, String parent, HashCode newHash) {
    HiveEntity foundEntity = findOrCreateEntity(type,
        newEntity.getIdentity(), parent);
    if (type.equals(foundEntity.type)) {
      return checkEntityHash(newHash, foundEntity) ? newEntity : null;
    } else {
      NamedColumnSet existingEntity = null;
      // The branch is chosen from the model's own EntityType, not the type argument, and
      // checkState throws IllegalStateException unless the stored kind is the opposite one.
      if (newEntity.getType().equals(EntityType.TABLE)) {
        // table created, previously a view
        Preconditions.checkState(foundEntity.type.equals(HiveEntityType.VIEW));
        // create an empty view standing in for the previous entity
        existingEntity = new HView(newEntity.getIdentity(), newEntity.getId(),
            newEntity.getSourceId());
        existingEntity.setType(null);
        ((HView) existingEntity).setQueryText("");
        foundEntity.type = HiveEntityType.TABLE;
      } else if (newEntity.getType().equals(EntityType.VIEW)) {
        // view created, previously a table
        Preconditions.checkState(foundEntity.type.equals(HiveEntityType.TABLE));
        existingEntity = new HTable(newEntity.getIdentity(), newEntity.getId(),
            newEntity.getSourceId());
        // Every table-specific field set below gets an empty string, an empty list, false or an
        // empty map, so the blank carries no values from the table it stands for.
        HTable existingTable = (HTable) existingEntity;
        existingTable.setFileSystemPath("");
        existingTable.setInputFormat("");
        existingTable.setOutputFormat("");
        existingTable.setCompressed(false);
        existingTable.setPartColNames(Collections.<String>emptyList());
        existingTable.setSortByColNames(Collections.<String>emptyList());
        existingTable.setSerdeName("");
        existingTable.setSerdeLibName("");
        existingTable.setTechnicalProperties(Collections.<String,String>emptyMap());
        existingTable.setOwner("");
        foundEntity.type = HiveEntityType.VIEW;
      }
      // The new hash is stored without comparing it to the old one, and upToDateCount is not
      // touched, so a kind change always counts as an update.
      foundEntity.hash = newHash.asBytes();
      foundEntity.updated = true;
      // Only non-null when newEntity's type was TABLE or VIEW; any other type throws here.
      Preconditions.checkState(existingEntity != null);
      return existingEntity;
    }
  }

  /**
   * For testing, resets all updated flags in state.
   */
  @VisibleForTesting
  void resetAll(Boolean state) {
    Map<String, ? extends HiveEntity> entityMap = getEntities();
    for (HiveEntity e : entityMap.values()) {
      e.updated = state;
    }
    // If state is null or true, the count becomes 0; if false, it becomes the entity count, as if
    // every check had matched. Example: with three entities, resetAll(false) gives 3.
    upToDateCount = ((state == null) || state) ? 0 : entityMap.size();
  }
}
