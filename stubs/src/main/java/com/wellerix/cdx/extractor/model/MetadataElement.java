// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a record that describes something of a source: its ids, name and description.
package com.wellerix.cdx.extractor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public abstract class MetadataElement extends Entity {

  @JsonProperty
  private String cdxId;
  @JsonProperty
  private String sourceId;
  @JsonProperty
  private String name;
  @JsonProperty
  private String description;

  public String getCdxId() {
    return cdxId;
  }

  public void setCdxId(String cdxId) {
    this.cdxId = cdxId;
  }

  /** The identity of the source (service) the element belongs to. */
  public String getSourceId() {
    return sourceId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }
}
