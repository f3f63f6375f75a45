// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the hosts of the server (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ApiHostList {

  @JsonProperty
  private List<ApiHost> items = new ArrayList<ApiHost>();

  public List<ApiHost> getHosts() {
    return items;
  }
}
