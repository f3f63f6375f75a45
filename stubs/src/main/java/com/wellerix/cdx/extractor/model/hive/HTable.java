// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a Hive table: its storage, formats and partitioning.
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.EntityType;

import java.util.List;
import java.util.Map;

public class HTable extends NamedColumnSet {

  @JsonProperty
  private String fileSystemPath;
  @JsonProperty
  private String inputFormat;
  @JsonProperty
  private String outputFormat;
  @JsonProperty
  private boolean compressed;
  @JsonProperty
  private List<String> partColNames;
  @JsonProperty
  private List<String> clusteredByColNames;
  @JsonProperty
  private List<String> sortByColNames;
  @JsonProperty
  private String serdeName;
  @JsonProperty
  private String serdeLibName;
  @JsonProperty
  private Map<String, String> serdeProps;
  @JsonProperty
  private String owner;

  public HTable() {
    super(EntityType.TABLE);
  }

  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public String getInputFormat() {
    return inputFormat;
  }

  public String getOutputFormat() {
    return outputFormat;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public List<String> getPartColNames() {
    return partColNames;
  }

  public List<String> getClusteredByColNames() {
    return clusteredByColNames;
  }

  public List<String> getSortByColNames() {
    return sortByColNames;
  }

  public String getSerdeName() {
    return serdeName;
  }

  public String getSerdeLibName() {
    return serdeLibName;
  }

  public Map<String, String> getSerdeProps() {
    return serdeProps;
  }

  public String getOwner() {
    return owner;
  }
}
