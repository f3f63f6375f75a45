// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a reference to a host by id.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiHostRef {

  @JsonProperty
  private String hostId;

  public String getHostId() {
    return hostId;
  }
}
