/*
 * Holds the pending table and partition changes of one database, keyed by table name, and creates
 * a NamedColumnSetChange for a table the first time it is named. ChangeNotificationMerger calls
 * applyNamedColumnSetChange and applyPartitionChange as events arrive. Once the database itself is
 * marked CREATED, these calls are dropped. Marking it CREATED or DELETED clears the map through
 * removeAllChildChanges.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

/**
 * Internal class used within the {@link ChangeNotificationMerger} to represent a
 * change for a metastore database entity.
 */
class DatabaseChange extends Change {
  private Map<String, NamedColumnSetChange> columnSetChanges = Maps.newHashMap();

  DatabaseChange(String databaseName) {
    super(databaseName, AbstractHiveExtractorState.HiveEntityType.DATABASE);
  }

  @Override
  void setChangeKind(ChangeKind change) {
    super.setChangeKind(change);
  }

  @Override
  protected void removeAllChildChanges() {
    columnSetChanges.clear();
  }

  void applyNamedColumnSetChange(String columnSetName, ChangeKind changeKind) {
    // A database already marked CREATED in this batch ignores later table events.
    if (!shouldAcceptChildEntityChange()) return;
    NamedColumnSetChange change = columnSetChanges.get(columnSetName);
    if (change == null) {
      change = new NamedColumnSetChange(entityName, columnSetName);
      columnSetChanges.put(columnSetName, change);
    }
    change.setChangeKind(changeKind);
  }

  void applyPartitionChange(String columnSetName,
      String partitionName, String partitionIdentity, ChangeKind changeKind) {
    if (!shouldAcceptChildEntityChange()) return;
    NamedColumnSetChange ncSetChange = columnSetChanges.get(columnSetName);
    // Unlike applyNamedColumnSetChange, the table entry is created here without setting its own
    // change kind.
    if (ncSetChange == null) {
      ncSetChange = new NamedColumnSetChange(entityName, columnSetName);
      columnSetChanges.put(columnSetName, ncSetChange);
    }
    ncSetChange.applyPartitionChange(partitionName, partitionIdentity, changeKind);
  }

  Iterator<NamedColumnSetChange> getNamedColumnSetChanges() {
    return columnSetChanges.values().iterator();
  }
}
