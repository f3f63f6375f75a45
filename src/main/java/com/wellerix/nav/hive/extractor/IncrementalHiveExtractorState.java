package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.hive.model.NamedColumnSet;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.hash.HashCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores state used by the incremental Hive extraction to determine what's changed since the last extraction run.
 * It stores hashes of attributes of interesting objects, checks them for changes and determines what objects have been
 * deleted.
 */
public class IncrementalHiveExtractorState extends AbstractHiveExtractorState {
  private static final Logger LOG = LoggerFactory.getLogger(IncrementalHiveExtractorState.class);

  // Map of all interesting entities indexed by their identity
  @JsonProperty
  @VisibleForTesting
  public Map<String, HiveEntityWithChildInfo> entities;

  // The last extracted event ID
  @JsonProperty
  @VisibleForTesting
  public Long lastExtractedEventId;

  /**
   * Represents a state of hive object related to its hash and its children.
   */
  public static class HiveEntityWithChildInfo extends HiveEntity {

    // A reference to all the child objects of this object
    public Set<String> childEntityId;

    /**
     * Not serialized, so every entity loads with deleted unset; only markEntityForDeletion or
     * updateColumnSetEntity set it during a run.
     */
    @JsonIgnore
    public boolean deleted;
  }

  @Override
  public Map<String, HiveEntityWithChildInfo> getEntities() {
    // Lazily created so that state read without an entities field still yields a usable map.
    if (entities == null) {
      entities = new HashMap<String, HiveEntityWithChildInfo>();
    }
    return entities;
  }

  /**
   * Has something really changed in this extraction run?
   * @return true, if something changed. Otherwise false.
   */
  public boolean hasChanges() {
    // upToDateCount is raised by markEntityForDeletion here, so any marked deletion counts as a
    // change.
    return upToDateCount > 0;
  }

  /**
   * This method marks a table / view / partition for deletion
   * @param type type of the object to delete
   * @param identity identifies the object to delete
   */
  public void markEntityForDeletion(HiveEntityType type, String identity) {
    Map<String, HiveEntityWithChildInfo> entityMap = getEntities();
    HiveEntityWithChildInfo entityInfo = entityMap.get(identity);
    // Unknown identities are ignored and do not count as a change.
    if (entityInfo == null) {
      //the entity is not known in this state
      return;
    }
    entityInfo.deleted = true;
    entityInfo.updated = true;
    upToDateCount++;
  }

  /**
   * Looks for all deleted tables / partitions and removes them from entity map.
   * @return a map of deleted entities indexed by their identities.
   */
  @Override
  public Map<String, HiveEntityWithChildInfo> findAndClearDeleted() {
    Map<String, HiveEntityWithChildInfo> entityMap = getEntities();
    Map<String, HiveEntityWithChildInfo> deleted = Maps.newHashMap();
    for (Map.Entry<String, HiveEntityWithChildInfo> entry: entityMap.entrySet()) {
      String entityId = entry.getKey();
      HiveEntityWithChildInfo entity = entry.getValue();

      // Only consider entities which were explicitly marked as deleted, or which haven't been updated
      // while we don't have a lastExtractedEventId (first time extraction).
      if (!entity.deleted && (entity.updated != null || lastExtractedEventId != null)) {
        continue;
      }
      // The whole subtree is collected, including children that were updated in this run.
      collectDeletedEntities(entityId, entity, deleted);
    }

    // Deleted entries are removed only after the loop, so entityMap is never modified while it is
    // being iterated. The same key view is reused for the child-link cleanup below.
    Set<String> deletedKeySet = Collections.unmodifiableSet(deleted.keySet());
    for (String identity: deletedKeySet) {
      entityMap.remove(identity);
    }

    // Drop references to deleted entities from the remaining parents.
    for (Map.Entry<String, HiveEntityWithChildInfo> entry: entityMap.entrySet()) {
      if (entry.getValue().childEntityId != null) {
        entry.getValue().childEntityId.removeAll(deletedKeySet);
      }
    }
    return deleted;
  }

  /**
   * Collects deleted entities recursively.
   * @param entityId  ID of the deleted entity
   * @param deletedRoot entity to be marked as deleted
   * @param deleted container for deleted objects
   */
  private void collectDeletedEntities(String entityId, HiveEntityWithChildInfo deletedRoot,
      Map<String, HiveEntityWithChildInfo> deleted) {
    Preconditions.checkNotNull(entityId);
    Preconditions.checkNotNull(deletedRoot);
    Preconditions.checkNotNull(deleted);

    // Stops re-walking a shared child, and stops endless recursion if child links ever form a
    // cycle.
    if (deleted.containsKey(entityId)) {
      // already collected
      return;
    }

    deleted.put(entityId, deletedRoot);
    if (deletedRoot.childEntityId == null) {
      return;
    }

    // recurse into the children still known in the entity map
    for (String childEntityId: deletedRoot.childEntityId) {
      // A child id can remain in childEntityId after its entity is gone, so ids missing from the
      // map are skipped.
      if (getEntities().containsKey(childEntityId)) {
        collectDeletedEntities(childEntityId, getEntities().get(childEntityId), deleted);
      }
    }
  }

  @Override
  protected HiveEntityWithChildInfo findOrCreateEntity(HiveEntityType type, String identity, String parentIdentity) {
    Map<String, HiveEntityWithChildInfo> entityMap = getEntities();
    HiveEntityWithChildInfo e = entityMap.get(identity);
    if (e == null) {
      e = new HiveEntityWithChildInfo();
      e.type = type;
      entityMap.put(identity, e);
    }

    // The parent must already be registered. Otherwise the child is not linked to it and is not
    // collected when the parent is deleted.
    if (parentIdentity != null) {
      // populate the list of children in the parent.
      HiveEntityWithChildInfo parent = entityMap.get(parentIdentity);
      if (parent == null) {
        LOG.error("Parent entity {} not found; may end up leaking sub-graph", parentIdentity);
      } else {
        if (parent.childEntityId == null) {
          parent.childEntityId = new HashSet<String>();
        }
        parent.childEntityId.add(identity);
      }
    }
    // Tables and views may change their type; any other entity must keep its type.
    Preconditions.checkState(type.equals(HiveEntityType.TABLE) || type.equals(HiveEntityType.VIEW) || type.equals(e.type),
        "Inconsistent entity type. Found type " + e.type + " expected type " + type);
    return e;
  }

  /**
   * The incremental extractor overrides this method to mark the known child entities of the updated
   * table/view as deleted.
   */
  @Override
  public NamedColumnSet updateColumnSetEntity(HiveEntityType type, NamedColumnSet newEntity, String parentIdentity,
                                              HashCode hash) {
    NamedColumnSet entity =  super.updateColumnSetEntity(type, newEntity, parentIdentity, hash);

    if (entity == null) {
      /*
        No previous entity was returned, so continue with the new entity.
         */
      entity = newEntity;
    }

    HiveEntityWithChildInfo entityInfo = getEntities().get(entity.getIdentity());
    if (entityInfo.childEntityId == null) {
      //early bail out
      return entity;
    }

    // Incremental extractor purges all old child entities of the updated table / view.

    Set<String> removedColumns = new HashSet<String>();
    // Children are only flagged here. findAndClearDeleted removes them later unless updateEntity
    // clears the flag again in this run. The column is then linked to the parent again through
    // findOrCreateEntity.
    for (String childId: entityInfo.childEntityId) {
      HiveEntityWithChildInfo child = getEntities().get(childId);
      if (child != null) {
        child.deleted = true;
        // Keep track of columns to remove from parent
        removedColumns.add(childId);
      }
    }
    // Remove purged columns from parent's child list, so future updates don't work with them.
    entityInfo.childEntityId.removeAll(removedColumns);

    return entity;
  }

  @Override
  public boolean updateEntity(HiveEntityType type, String identity, String parentIdentity, HashCode hash) {
    HiveEntityWithChildInfo e = findOrCreateEntity(type, identity, parentIdentity);
    e.deleted = false; //no matter what, unset this field. We use this to indicate that the entity "was" found in metastore
    return checkEntityHash(hash, e);
  }
}
