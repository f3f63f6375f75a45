// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a batch of API calls sent in one request (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ApiBatchRequest {

  @JsonProperty
  private final List<ApiBatchRequestElement> items;

  public ApiBatchRequest(List<ApiBatchRequestElement> items) {
    this.items = items;
  }
}
