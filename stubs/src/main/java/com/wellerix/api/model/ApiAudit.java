// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// one audit event recorded by the server for a service.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

public class ApiAudit {

  @JsonProperty
  private Date timestamp;
  @JsonProperty
  private String service;
  @JsonProperty
  private String username;
  @JsonProperty
  private String impersonator;
  @JsonProperty
  private String ipAddress;
  @JsonProperty
  private String command;
  @JsonProperty
  private String resource;
  @JsonProperty
  private Boolean allowed;
  @JsonProperty
  private Map<String, String> serviceValues;

  public Date getTimestamp() {
    return timestamp;
  }

  public String getService() {
    return service;
  }

  public String getUsername() {
    return username;
  }

  public String getImpersonator() {
    return impersonator;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public String getCommand() {
    return command;
  }

  public String getResource() {
    return resource;
  }

  public Boolean getAllowed() {
    return allowed;
  }

  public Map<String, String> getServiceValues() {
    return serviceValues;
  }
}
