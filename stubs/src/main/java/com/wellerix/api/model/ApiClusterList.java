// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the clusters of the server (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ApiClusterList {

  @JsonProperty
  private List<ApiCluster> items = new ArrayList<ApiCluster>();

  public List<ApiCluster> getClusters() {
    return items;
  }
}
