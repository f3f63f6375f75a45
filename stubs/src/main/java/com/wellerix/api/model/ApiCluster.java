// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a cluster managed by the server.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiCluster {

  private String name;
  private String uuid;
  @JsonProperty
  private String displayName;
  @JsonProperty
  private String fullVersion;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getFullVersion() {
    return fullVersion;
  }
}
