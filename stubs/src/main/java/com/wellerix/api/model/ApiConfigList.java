// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// the settings of a service or role (JSON {"items": [...]}).
package com.wellerix.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ApiConfigList implements Iterable<ApiConfig> {

  @JsonProperty
  private List<ApiConfig> items = new ArrayList<ApiConfig>();

  @Override
  public Iterator<ApiConfig> iterator() {
    return items.iterator();
  }
}
