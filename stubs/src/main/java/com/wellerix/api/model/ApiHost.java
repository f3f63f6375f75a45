// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a host known to the server.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiHost {

  @JsonProperty
  private String hostId;
  @JsonProperty
  private String hostname;

  public String getHostId() {
    return hostId;
  }

  public String getHostname() {
    return hostname;
  }
}
