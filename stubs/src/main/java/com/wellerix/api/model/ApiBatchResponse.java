// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the results of a batch, in the order of its calls (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApiBatchResponse implements Iterable<ApiBatchResponseElement> {

  @JsonProperty
  private List<ApiBatchResponseElement> items = new ArrayList<ApiBatchResponseElement>();

  @Override
  public Iterator<ApiBatchResponseElement> iterator() {
    return items.iterator();
  }
}
