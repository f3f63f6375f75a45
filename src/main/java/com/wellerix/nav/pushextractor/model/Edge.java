/*
 * Lineage edge linking a list of source vertices to a list of target vertices, tagged with an
 * expression string and a projection or predicate type. It is built either directly, as
 * LineageGraphShim does from JSON, or by converting a cdx model edge vertex by vertex. Equality
 * and hashing cover all four fields and compare the vertex lists in order.
 */
package com.wellerix.nav.pushextractor.model;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

public class Edge {

  public enum Type {
    PROJECTION,
    PREDICATE
  }

  public enum Side {
    SOURCE,
    TARGET
  }

  private List<Vertex> sources;
  private List<Vertex> targets;
  private String expression;
  private Type type;

  public Edge(List<Vertex> sources, List<Vertex> targets, String expression, Type type) {
    this.sources = sources;
    this.targets = targets;
    this.expression = expression;
    this.type = type;
  }

  private static List<Vertex> verticesFromCdx(List<com.wellerix.cdx.extractor.model.graph.Vertex> cdxVertices) {
    List<Vertex> vertices = Lists.newArrayList();
    for (com.wellerix.cdx.extractor.model.graph.Vertex cdxVertex : cdxVertices) {
      vertices.add(new Vertex(cdxVertex));
    }
    return vertices;
  }

  public Edge(com.wellerix.cdx.extractor.model.graph.Edge edge) {
    // The cdx edge type is mapped by name, so a name other than PROJECTION or PREDICATE makes
    // valueOf throw IllegalArgumentException.
    this(verticesFromCdx(edge.getSources()), verticesFromCdx(edge.getTargets()),
            edge.getExpression(), Type.valueOf(edge.getType().toString()));
  }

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

  /**
   * Returns a new list with all sources followed by all targets; a vertex present on both sides
   * appears twice.
   */
  public List<Vertex> getAllVertices() {
    List<Vertex> sourceVertices = getSources();
    List<Vertex> targetVertices = getTargets();
    List<Vertex> vertices = Lists.newArrayListWithExpectedSize(sourceVertices.size() + targetVertices.size());
    vertices.addAll(sourceVertices);
    vertices.addAll(targetVertices);
    return vertices;
  }

  public List<Vertex> getVertices(Side side, Vertex.Type type) {
    List<Vertex> vertices;
    switch (side) {
      case SOURCE: vertices = getSources(); break;
      case TARGET: vertices = getTargets(); break;
      // Not reached for a non-null side; it lets the compiler see that vertices is always
      // assigned.
      default: throw new IllegalStateException("Unrecognized edge side: " + side);
    }

    // Filter out any that don't match the requested type
    List<Vertex> filteredVertices = Lists.newLinkedList();
    for (Vertex vertex : vertices) {
      if (vertex.getType().equals(type)) {
        filteredVertices.add(vertex);
      }
    }
    // The result is a new list, empty when no vertex on that side has the requested type; the
    // edge's own lists are left untouched.
    return filteredVertices;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Edge that = (Edge) o;
    return Objects.equal(sources, that.sources) &&
            Objects.equal(targets, that.targets) &&
            Objects.equal(expression, that.expression) &&
            Objects.equal(type, that.type);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(sources, targets, expression, type);
  }

  @Override
  public String toString() {
    // Shows only the vertex lists, not the expression or type.
    return sources.toString() + " -> " + targets.toString();
  }
}
