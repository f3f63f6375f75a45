// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a Hive table or view: something with named columns in a database.
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.EntityType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

public abstract class NamedColumnSet extends HMetastoreEntity {

  @JsonProperty
  private List<HColumn> columns = new ArrayList<HColumn>();
  @JsonProperty
  private String databaseId;
  @JsonProperty
  private String databaseName;
  @JsonProperty
  private Instant created;
  @JsonProperty
  private Instant lastAccessed;
  @JsonProperty
  private Instant lastModified;
  @JsonProperty
  private String lastModifiedBy;
  @JsonProperty
  private Map<String, String> technicalProperties;

  protected NamedColumnSet(EntityType entityType) {
    super(entityType);
  }

  public List<HColumn> getColumns() {
    return columns;
  }

  public String getDatabaseId() {
    return databaseId;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public Instant getCreated() {
    return created;
  }

  public Instant getLastAccessed() {
    return lastAccessed;
  }

  public Instant getLastModified() {
    return lastModified;
  }

  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  public Map<String, String> getTechnicalProperties() {
    return technicalProperties;
  }
}
