package com.wellerix.nav.hive.extractor;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A class used during notification parsing, which holds a set of HMSChange objects, without
 * duplicates. When the {@code coalesce} method is called, it removes any change events for
 * tables that are contained in databases that have a database change in the set. After this
 * method is called, this class contains the list of HMSChange objects with which the hive
 * extractor will operate.
 */
class HMSChangeSet implements Iterable<HMSChange> {
  /**
   * Keeps the first insertion order and drops equal HMSChange instances.
   */
  Set<HMSChange> hmsChanges = new LinkedHashSet<>();

  /**
   * Add an HMSChange instance to the set.
   *
   * @param change the change to add
   */
  void addHMSChange(HMSChange change) {
    hmsChanges.add(change);
  }

  /**
   * Removes from the set all HMSChange instances that:
   *   1. change tables and
   *   2. are contained in databases that have a database change in the set.
   */
  void coalesce() {
    // Despite the name, this includes DELETED database changes as well as created ones.
    Set<String> createdOrModifiedDatabases = getCreatedOrModifiedDatabaseNames();

    // We can't do this with a for loop because of ConcurrentModificationExceptions.
    hmsChanges.removeIf(change ->
        createdOrModifiedDatabases.contains(change.getDatabaseName()) &&
            change.getChangeEntityType() == HMSChange.ChangeEntityType.TABLE);
  }

  /**
   * Gets the database names for all database changes in the set.
   *
   * @return the names of the changed databases.
   */
  Set<String> getCreatedOrModifiedDatabaseNames() {
    // Filters by entity type only, so any database change type qualifies.
    Set<String> createdOrModifiedDatabaseNames = hmsChanges.stream()
        .filter(c -> c.getChangeEntityType() == HMSChange.ChangeEntityType.DATABASE)
        .map(HMSChange::getDatabaseName)
        .collect(Collectors.toSet());
    return createdOrModifiedDatabaseNames;
  }

  int size() {
    return hmsChanges.size();
  }

  /**
   * Get an iterator of the set contents.
   *
   * @return an iterator
   */
  @Override
  public Iterator<HMSChange> iterator() {
    return hmsChanges.iterator();
  }
}
