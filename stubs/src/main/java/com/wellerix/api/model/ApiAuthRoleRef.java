// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a reference to a sign-in role of a user (e.g. ROLE_ADMIN).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiAuthRoleRef {

  @JsonProperty
  private String name;

  public String getName() {
    return name;
  }
}
