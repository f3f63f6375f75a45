/*
 * Acts as a Jackson deserialization target for one input entry of a pushed Spark lineage JSON. The
 * annotated constructor binds properties by name. SparkLineageGraphShim then reads the getters to
 * build a SparkInput, so this class only carries values and doesn't validate them.
 */
package com.wellerix.nav.pushextractor.spark;

import com.wellerix.nav.utils.CommonUtils;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

/**
 * Shim class to accept input for a Spark application operation
 */
public class SparkInputShim {

  /**
   * Raw string from the JSON, passed on unchanged to SparkInput.
   */
  private String dataSourceType;
  private String dataSourceFormat;
  private String dataQuery;
  private String hiveMetastoreLocation;
  private String source;
  private Collection<String> fields;

  /**
   * Jackson calls this constructor; any property absent from the JSON arrives as null.
   */
  public SparkInputShim(
      @JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("dataSourceFormat") String dataSourceFormat,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("source") String source,
      @JsonProperty("fields") List<String> fields) {

    this.dataSourceFormat = dataSourceFormat;
    this.dataSourceType = dataSourceType;
    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.source = source;
    this.dataQuery = dataQuery;
    // Only fields is normalized: a missing or null list becomes empty so callers can iterate
    // without a check. The other properties can stay null.
    this.fields = CommonUtils.nullToEmptyCollection(fields);
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getDataSourceFormat() {
    return dataSourceFormat;
  }

  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getSource() {
    return source;
  }

  public Collection<String> getFields() {
    return fields;
  }

}
