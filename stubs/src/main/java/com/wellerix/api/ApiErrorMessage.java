// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the JSON body of an error response: the message of a throwable and those of its causes.
package com.wellerix.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ApiErrorMessage {

  @JsonProperty
  private final String message;
  @JsonProperty
  private final List<String> causes = new ArrayList<String>();

  public ApiErrorMessage(Throwable t) {
    message = t.getMessage();
    for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
      causes.add(c.toString());
    }
  }
}
