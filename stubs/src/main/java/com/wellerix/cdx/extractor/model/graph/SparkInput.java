// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a data set a Spark application read (a Hive table, a file, ...).
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SparkInput {

  private final String dataSourceType;
  private final String dataQuery;
  private final String hiveMetastoreLocation;
  private final String resource;
  private final List<String> fields;
  private final String dataFormat;

  @JsonCreator
  public SparkInput(@JsonProperty("dataSourceType") String dataSourceType,
      @JsonProperty("dataQuery") String dataQuery,
      @JsonProperty("hiveMetastoreLocation") String hiveMetastoreLocation,
      @JsonProperty("resource") String resource,
      @JsonProperty("fields") List<String> fields,
      @JsonProperty("dataFormat") String dataFormat) {
    this.dataSourceType = dataSourceType;
    this.dataQuery = dataQuery;
    this.hiveMetastoreLocation = hiveMetastoreLocation;
    this.resource = resource;
    this.fields = fields;
    this.dataFormat = dataFormat;
  }

  public String getDataSourceType() {
    return dataSourceType;
  }

  public String getDataQuery() {
    return dataQuery;
  }

  public String getHiveMetastoreLocation() {
    return hiveMetastoreLocation;
  }

  public String getResource() {
    return resource;
  }

  public Collection<String> getFields() {
    return fields;
  }
}
