// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a role (NAMENODE, JOBTRACKER, HUE_SERVER, ...) of a service on a host.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiRole {

  public enum HaStatus {
    ACTIVE, STANDBY, UNKNOWN
  }

  @JsonProperty
  private String name;
  @JsonProperty
  private String type;
  @JsonProperty
  private ApiServiceRef serviceRef;
  @JsonProperty
  private ApiHostRef hostRef;
  @JsonProperty
  private HaStatus haStatus;
  @JsonProperty
  private ApiRoleState roleState;

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public ApiServiceRef getServiceRef() {
    return serviceRef;
  }

  public ApiHostRef getHostRef() {
    return hostRef;
  }

  public HaStatus getHaStatus() {
    return haStatus;
  }

  public ApiRoleState getRoleState() {
    return roleState;
  }
}
