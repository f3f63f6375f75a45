// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a Hive view and its query.
package com.wellerix.cdx.extractor.model.hive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.EntityType;

public class HView extends NamedColumnSet {

  @JsonProperty
  private String queryText;

  public HView() {
    super(EntityType.VIEW);
  }

  public String getQueryText() {
    return queryText;
  }
}
