/*
 * Turns one JSON lineage document into a LineageGraph inside its constructor: it indexes the
 * vertices by their numeric id, rebuilds each edge with the vertices its ids refer to, fills in a
 * missing duration from the end time, and converts the start time to an Instant. Unknown JSON
 * properties are ignored, and only the finished LineageGraph is kept.
 */
package com.wellerix.nav.pushextractor.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Used by Jackson to deserialize a LineageGraph JSON representation, into a
 * LineageGraph object that we actually want to play with in the rest of Nav.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LineageGraphShim {

  private LineageGraph lineageGraph;

  @JsonCreator
  public LineageGraphShim(
          @JsonProperty("version") String version,
          @JsonProperty("queryText") String queryText,
          @JsonProperty("hash") String queryHash,
          @JsonProperty("timestamp") Long startTimestamp,
          // May be absent
          @JsonProperty("endTime") Long endTimestamp,
          @JsonProperty("duration") long duration,
          @JsonProperty("jobIds") List<String> jobIDs,
          @JsonProperty("engine") String engine,
          @JsonProperty("user") String user,
          @JsonProperty("edges") List<EdgeShim> edgeShims,
          @JsonProperty("vertices") List<VertexShim> vertexShims) {
    Map<Integer, Vertex> vertexMap = Maps.newHashMap();
    for (VertexShim vertexShim : vertexShims) {
      Integer id = vertexShim.getId();
      // A repeated vertex id fails with IllegalStateException instead of replacing the earlier
      // vertex.
      Preconditions.checkState(!vertexMap.containsKey(id));
      vertexMap.put(id, new Vertex(vertexShim.getVertexId(), vertexShim.getType()));
    }

    List<Edge> edges = Lists.newArrayListWithExpectedSize(edgeShims.size());
    for (EdgeShim edgeShim : edgeShims) {
      edges.add(new Edge(getVerticesFromIds(edgeShim.getSourceIds(), vertexMap),
                         getVerticesFromIds(edgeShim.getTargetIds(), vertexMap),
                         edgeShim.getExpression(),
                         edgeShim.getType()));
    }

    // Applies only when duration is not positive and a later end time exists: timestamp 100 and
    // endTime 130 with duration 0 give 30, in the timestamps' units.
    if (duration <= 0 && endTimestamp != null && endTimestamp > startTimestamp) {
      duration = endTimestamp - startTimestamp;
    }

    // The start timestamp is multiplied by 1000 to give the Instant's milliseconds, so 100 becomes
    // 100000; it is unboxed, so a missing timestamp throws NullPointerException.
    lineageGraph = new LineageGraph(version, engine, queryHash, queryText,
                                    new Instant(startTimestamp * 1000), duration, user, edges, jobIDs);
  }

  private List<Vertex> getVerticesFromIds(Set<Integer> ids, Map<Integer, Vertex> vertexMap) {
    List<Vertex> vertices = Lists.newLinkedList();
    for (Integer id : ids) {
      // An id with no matching vertex adds a null entry; the order follows the set's iteration
      // order.
      vertices.add(vertexMap.get(id));
    }
    return vertices;
  }

  public LineageGraph getLineageGraph() {
    return lineageGraph;
  }
}
