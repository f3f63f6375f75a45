// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// one configuration setting: its value and its default.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiConfig {

  @JsonProperty
  private String name;
  @JsonProperty
  private String value;
  @JsonProperty("default")
  private String defaultValue;

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getDefaultValue() {
    return defaultValue;
  }
}
