// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the services of a cluster (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ApiServiceList {

  @JsonProperty
  private List<ApiService> items = new ArrayList<ApiService>();

  public List<ApiService> getServices() {
    return items;
  }
}
