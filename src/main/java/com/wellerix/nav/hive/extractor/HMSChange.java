/*
 * Turns one metastore NotificationEvent into an immutable value that records only whether a
 * database or a table was created or modified, or deleted, along with the database and table
 * names. fromHMSNotificationEvent does the mapping and returns absent for types it cannot parse or
 * does not handle. equals and hashCode compare all four fields, so identical changes collapse to
 * one entry in a set such as HMSChangeSet.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.messaging.EventMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A representation of a change in HMS. DROP_DATABASE and DROP_TABLE events map to a
 * DELETED ChangeType; other database, table and partition events map to a
 * CREATED_OR_MODIFIED ChangeType, with partition events counted as table changes.
 * All other event types are ignored.
 */
class HMSChange {
  private static final Logger LOG = LoggerFactory.getLogger(HMSChange.class);

  private final ChangeType changeType;
  private final ChangeEntityType changeEntityType;
  private final String databaseName;
  private final String tableName;

  /** The different types of changes. */
  enum ChangeType {
    CREATED_OR_MODIFIED,
    DELETED
  }

  enum ChangeEntityType {
    DATABASE,
    TABLE
  }

  @VisibleForTesting
  protected HMSChange(ChangeType changeType, ChangeEntityType changeEntityType,
                      String databaseName, String tableName) {
    this.changeType = changeType;
    this.changeEntityType = changeEntityType;
    this.databaseName = databaseName;
    this.tableName = tableName;
  }

  public static Optional<HMSChange> fromHMSNotificationEvent(NotificationEvent event) {
    String databaseName = event.getDbName();
    String tableName = event.getTableName();
    EventMessage.EventType eventType;
    try {
      // valueOf throws IllegalArgumentException for any string that is not exactly an EventType
      // constant name, for example a lowercase one; that case is logged and yields absent instead
      // of failing the caller.
      eventType = EventMessage.EventType.valueOf(event.getEventType());
    } catch (IllegalArgumentException e) {
      LOG.error("Unrecognized event type {}", event.getEventType(), e);
      return Optional.absent();
    }
    ChangeType changeType;
    ChangeEntityType changeEntityType;
    switch (eventType) {
      case CREATE_DATABASE:
        changeType = ChangeType.CREATED_OR_MODIFIED;
        changeEntityType = ChangeEntityType.DATABASE;
        break;
      case DROP_DATABASE:
        changeType = ChangeType.DELETED;
        changeEntityType = ChangeEntityType.DATABASE;
        break;
      case CREATE_TABLE:
      case ALTER_TABLE:
      // Partition events are reported as changes to their table. So DROP_PARTITION also yields
      // CREATED_OR_MODIFIED on the TABLE, because only a partition is removed, not the table.
      case ADD_PARTITION:
      case DROP_PARTITION:
      case ALTER_PARTITION:
        changeType = ChangeType.CREATED_OR_MODIFIED;
        changeEntityType = ChangeEntityType.TABLE;
        break;
      case DROP_TABLE:
        changeType = ChangeType.DELETED;
        changeEntityType = ChangeEntityType.TABLE;
        break;
      // Any other recognized event type is not tracked and yields absent.
      default:
        return Optional.absent();
    }

    return Optional.of(new HMSChange(changeType, changeEntityType, databaseName, tableName));
  }

  public ChangeType getChangeType() {
    return changeType;
  }

  public ChangeEntityType getChangeEntityType() {
    return changeEntityType;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    HMSChange hmsChange = (HMSChange) o;

    // ALTER_TABLE and ADD_PARTITION on db1.t1 both produce CREATED_OR_MODIFIED, TABLE, db1, t1, so
    // they compare equal and collapse to one set entry.
    return new EqualsBuilder()
        .append(changeType, hmsChange.changeType)
        .append(changeEntityType, hmsChange.changeEntityType)
        .append(databaseName, hmsChange.databaseName)
        .append(tableName, hmsChange.tableName)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent.
    return new HashCodeBuilder(17, 37)
        .append(changeType)
        .append(changeEntityType)
        .append(databaseName)
        .append(tableName)
        .toHashCode();
  }
}
