// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// a lineage edge of a query: from source vertices to target vertices by an expression.
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Edge {

  public enum Type {
    PROJECTION, PREDICATE
  }

  @JsonProperty
  private List<Vertex> sources = new ArrayList<Vertex>();
  @JsonProperty
  private List<Vertex> targets = new ArrayList<Vertex>();
  @JsonProperty
  private String expression;
  @JsonProperty
  private Type type;

  public List<Vertex> getSources() {
    return sources;
  }

  public List<Vertex> getTargets() {
    return targets;
  }

  public String getExpression() {
    return expression;
  }

  public Type getType() {
    return type;
  }
}
