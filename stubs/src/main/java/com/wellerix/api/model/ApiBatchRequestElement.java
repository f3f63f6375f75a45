// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// one API call inside a batch request.
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ApiBatchRequestElement {

  public enum HTTPMethod {
    GET
  }

  @JsonProperty
  private HTTPMethod method;
  @JsonProperty
  private String url;

  public void setMethod(HTTPMethod method) {
    this.method = method;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
