// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a user of the server with its sign-in roles.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class ApiUser2 {

  @JsonProperty
  private String name;
  @JsonProperty
  private Set<ApiAuthRoleRef> authRoles;

  public Set<ApiAuthRoleRef> getAuthRoles() {
    return authRoles;
  }
}
