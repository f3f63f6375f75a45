/*
 * Holds one vertex as read from JSON: its numeric id, which LineageGraphShim uses only to link
 * edges to vertices, its dotted name, and its TABLE or COLUMN type from the "vertexType" key.
 */
package com.wellerix.nav.pushextractor.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Used by Jackson to deserialize a LineageGraph JSON representation
 */
public class VertexShim {

  private final Integer id;
  private final String vertexId;
  private final Vertex.Type type;

  @JsonCreator
  public VertexShim(@JsonProperty("id") Integer id,
                    @JsonProperty("vertexId") String vertexId,
                    @JsonProperty("vertexType") Vertex.Type type) {
    this.id = id;
    this.vertexId = vertexId;
    this.type = type;
  }

  public Integer getId() {
    return id;
  }

  public String getVertexId() {
    return vertexId;
  }

  public Vertex.Type getType() {
    return type;
  }
}
