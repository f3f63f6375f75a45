/*
 * Records one change to a table in a given database, together with the partition changes gathered
 * under it, keyed by partition name. Callers feed partition changes through applyPartitionChange,
 * and consumers read them back through getPartitionChanges. Equality depends only on database,
 * name and entity type, never on the partitions collected.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.base.Objects;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * Represents changes to a hive table. Also contains the changes that occurred to the table's partitions.
 */
class NamedColumnSetChange extends Change {
  private final String databaseName;
  // Child changes.
  Map<String, PartitionChange> partitionChanges;

  NamedColumnSetChange(String databaseName, String namedColumnSetName) {
    // The entity type is fixed to TABLE, whatever kind of column set the name refers to.
    super(namedColumnSetName, AbstractHiveExtractorState.HiveEntityType.TABLE);
    this.databaseName = databaseName;
    partitionChanges = Maps.newHashMap();
  }

  @Override
  void setChangeKind(Change.ChangeKind change) {
    super.setChangeKind(change);
  }

  @Override
  protected void removeAllChildChanges() {
    partitionChanges.clear();
  }

  String getDatabaseName() {
    return databaseName;
  }

  void applyPartitionChange(String partitionName, String partitionIdentity, ChangeKind changeKind) {
    // When the inherited shouldAcceptChildEntityChange check returns false, the partition change
    // is dropped without being recorded.
    if (!shouldAcceptChildEntityChange()) {
      return;
    }
    PartitionChange partitionChange = partitionChanges.get(partitionName);
    // A later call with the same partition name reuses this entry, keeping the identity from the
    // first call and passing only the new kind to setChangeKind.
    if (partitionChange == null) {
      partitionChange = new PartitionChange(databaseName, entityName, partitionName,
          partitionIdentity);
      partitionChanges.put(partitionName, partitionChange);
    }
    partitionChange.setChangeKind(changeKind);
  }

  public Iterator<PartitionChange> getPartitionChanges() {
    return partitionChanges.values().iterator();
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so two changes to one table hash alike even when their
    // partition maps differ.
    return Objects.hashCode(databaseName, entityName, entityType);
  }

  @Override
  public boolean equals(Object other) {
    if (other == null || !(other instanceof NamedColumnSetChange)) {
      return false;
    }
    NamedColumnSetChange otherChange = (NamedColumnSetChange) other;
    return Objects.equal(entityName, otherChange.entityName)
        && Objects.equal(entityType, otherChange.entityType)
        && Objects.equal(databaseName, otherChange.databaseName);
  }
}
