// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a table or column that a query's lineage edge starts or ends at.
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Vertex {

  public enum Type {
    TABLE, COLUMN
  }

  @JsonProperty
  private String vertexId;
  @JsonProperty
  private Type type;

  public String getVertexId() {
    return vertexId;
  }

  public Type getType() {
    return type;
  }
}
