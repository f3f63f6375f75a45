// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// one partition of a Hive table (inside a partition batch).
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HPartition {

  @JsonProperty
  private String cdxId;
  @JsonProperty
  private String name;
  @JsonProperty
  private String description;
  @JsonProperty
  private Instant created;
  @JsonProperty
  private Instant lastAccessed;
  @JsonProperty
  private String fileSystemPath;
  @JsonProperty
  private Map<String, String> params;
  @JsonProperty
  private List<String> colValues;

  public String getCdxId() {
    return cdxId;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public Instant getCreated() {
    return created;
  }

  public Instant getLastAccessed() {
    return lastAccessed;
  }

  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public Map<String, String> getParams() {
    return params;
  }

  public List<String> getColValues() {
    return colValues;
  }
}
