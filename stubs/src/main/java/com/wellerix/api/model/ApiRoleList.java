// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the roles of a service (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ApiRoleList {

  @JsonProperty
  private List<ApiRole> items = new ArrayList<ApiRole>();

  public List<ApiRole> getRoles() {
    return items;
  }
}
