/*
 * Describes one participant in a Spark lineage graph: its data source type, Hive metastore
 * location, resource name, field names and data query. The constructor converts the type string to
 * a SourceType and stores the other values as given. A built instance therefore always carries
 * HIVE, HDFS, S3 or LOCAL, and the getters return the stored values.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.core.model.SourceType;
import com.google.common.base.Preconditions;

import java.util.Collection;

public abstract class SparkParticipant {
  protected SourceType dataSourceType;
  protected String hiveMetastoreLocation;
  protected String resource;
  protected Collection<String> fields;
  protected String dataQuery;

  protected SparkParticipant(
      String dataSourceType, String dataQuery,
      String hiveMetastoreLocation,
      String resource, Collection<String> fields) {
    // A null type fails here with a NullPointerException instead of failing later in the switch.
    Preconditions.checkNotNull(dataSourceType);
    this.dataSourceType = getSourceType(dataSourceType);
    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.fields = fields;
    this.resource = resource;
    this.dataQuery = dataQuery;
  }

  private static SourceType getSourceType(String dataSourceType) {
    // Matching ignores case, so "hive" and "Hive" both give HIVE; any other name throws
    // IllegalArgumentException quoting the value it received.
    switch (dataSourceType.toUpperCase()) {
      case "HIVE":
        return SourceType.HIVE;
      case "HDFS":
        return SourceType.HDFS;
      case "S3":
        return SourceType.S3;
      case "LOCAL":
        return SourceType.LOCAL;
      default:
        throw new IllegalArgumentException("Invalid dataSourceType: " + dataSourceType);
    }
  }

  public SourceType getDataSourceType() {
    return dataSourceType;
  }

  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getResource() {
    return resource;
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public Collection<String> getFields() {
    return fields;
  }
}
