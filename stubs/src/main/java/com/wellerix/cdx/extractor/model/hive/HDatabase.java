// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a Hive database.
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.EntityType;

import java.util.Map;

public class HDatabase extends HMetastoreEntity {

  @JsonProperty
  private String fileSystemPath;
  @JsonProperty
  private Map<String, String> params;

  public HDatabase() {
    super(EntityType.DATABASE);
  }

  public String getFileSystemPath() {
    return fileSystemPath;
  }

  public Map<String, String> getParams() {
    return params;
  }
}
