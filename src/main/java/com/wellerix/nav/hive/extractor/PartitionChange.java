/*
 * Records one change to a single partition, naming it by database, table and partition name plus a
 * separate partition identity.
 */
package com.wellerix.nav.hive.extractor;

import com.google.common.base.Objects;

/**
 * Represents changes in a partition.
 */
class PartitionChange extends Change {
  private final String databaseName;
  private final String tableName;
  private final String partitionIdentity;

  public PartitionChange(String databaseName, String tableName, String partitionName,
      String identity) {
    // The partition name becomes the entity name, with its type fixed to PARTITION.
    super(partitionName, AbstractHiveExtractorState.HiveEntityType.PARTITION);
    this.databaseName = databaseName;
    this.tableName = tableName;
    this.partitionIdentity = identity;
  }

  public String getPartitionIdentity() {
    return partitionIdentity;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  @Override
  protected void removeAllChildChanges() {
  }

  @Override
  public int hashCode() {
    // The partition identity is left out here and in equals, so equality rests on names and type
    // only.
    return Objects.hashCode(databaseName, tableName, entityName, entityType);
  }

  @Override
  public boolean equals(Object other) {
    if (other == null || !(other instanceof PartitionChange)) {
      return false;
    }
    PartitionChange otherChange = (PartitionChange) other;
    return Objects.equal(this.entityName, otherChange.entityName)
        && Objects.equal(this.entityType, otherChange.entityType)
        && Objects.equal(this.databaseName, otherChange.databaseName)
        && Objects.equal(this.tableName, otherChange.tableName);
  }
}
