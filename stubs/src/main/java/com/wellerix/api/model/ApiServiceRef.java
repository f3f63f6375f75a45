// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a reference to a service (a null cluster name means the manager's own management service).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiServiceRef {

  @JsonProperty
  private String clusterName;
  @JsonProperty
  private String serviceName;

  public String getClusterName() {
    return clusterName;
  }

  public String getServiceName() {
    return serviceName;
  }
}
