// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the partitions of one Hive table changed together.
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.EntityType;

import java.util.ArrayList;
import java.util.Collection;

public class HPartitionBatch extends HMetastoreEntity {

  @JsonProperty
  private String tableId;
  @JsonProperty
  private String databaseName;
  @JsonProperty
  private String tableName;
  @JsonProperty
  private Collection<HPartition> partitions = new ArrayList<HPartition>();

  public HPartitionBatch() {
    super(EntityType.PARTITION);
  }

  /** The identity of the table. */
  public String getTableId() {
    return tableId;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getTableName() {
    return tableName;
  }

  public Collection<HPartition> getPartitions() {
    return partitions;
  }
}
