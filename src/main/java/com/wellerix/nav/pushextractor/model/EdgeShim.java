/*
 * Holds one edge as read from JSON, with sources and targets given as integer vertex ids instead
 * of vertices; LineageGraphShim resolves these ids against the graph's vertex list.
 */
package com.wellerix.nav.pushextractor.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * Used by Jackson to deserialize a LineageGraph JSON representation
 */
public class EdgeShim {

  private Set<Integer> sourceIds;
  private Set<Integer> targetIds;
  private String expression;
  private Edge.Type type;

  /**
   * Reads the type from the "edgeType" key; because the ids arrive as sets, a repeated id in a
   * JSON array yields a single vertex on that side.
   */
  @JsonCreator
  public EdgeShim(@JsonProperty("sources") Set<Integer> sourceIds,
                  @JsonProperty("targets") Set<Integer> targetIds,
                  @JsonProperty("expression") String expression,
                  @JsonProperty("edgeType") Edge.Type type) {
    this.sourceIds = sourceIds;
    this.targetIds = targetIds;
    this.expression = expression;
    this.type = type;
  }

  public Set<Integer> getSourceIds() {
    return sourceIds;
  }

  public Set<Integer> getTargetIds() {
    return targetIds;
  }

  public String getExpression() {
    return expression;
  }

  public Edge.Type getType() {
    return type;
  }
}
