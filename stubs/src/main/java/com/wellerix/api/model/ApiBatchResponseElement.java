// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the result of one call of a batch: its HTTP status and its body as a JSON string.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiBatchResponseElement {

  @JsonProperty
  private Integer statusCode;
  @JsonProperty
  private Object response;

  public Integer getStatusCode() {
    return statusCode;
  }

  public Object getResponse() {
    return response;
  }
}
