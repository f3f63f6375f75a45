/*
 * Acts as a Jackson deserialization target for one output entry of pushed Spark lineage JSON.
 * SparkLineageGraphShim reads its getters to build a SparkOutput, so the format value held here is
 * not carried over into that output.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.utils.CommonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

/**
 * Shim class to accept output for a Spark application operation
 */
public class SparkOutputShim {

  private String dataSourceType;
  private String dataQuery;
  private String dataSourceFormat;
  private String hiveMetastoreLocation;
  /**
   * Filled from the JSON key "source", not "destination".
   */
  private String destination;
  private Collection<String> fields;

  /**
   * Jackson binds by the annotated names, so the destination must be sent under the same "source"
   * key that inputs use. Absent properties arrive as null.
   */
  public SparkOutputShim(
      @JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("dataSourceFormat") String dataSourceFormat,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("source") String destination,
      @JsonProperty("fields") List<String> fields) {

    this.dataSourceFormat = dataSourceFormat;
    this.dataSourceType = dataSourceType;
    this.dataQuery = dataQuery;
    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.destination = destination;
    // A missing or null fields list becomes empty so the graph shim can pass it on without a
    // check.
    this.fields = CommonUtils.nullToEmptyCollection(fields);
  }

  public String getDataSourceFormat() {
    return dataSourceFormat;
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getDestination() {
    return destination;
  }

  public Collection<String> getFields() {
    return fields;
  }


}
