/*
 * Record of one query's lineage, built either from the values LineageGraphShim reads from JSON or
 * from a cdx model graph, whose edges are converted one by one. The engine arrives as a string and
 * is reduced to MR, SPARK or null. Equality and hashing use only version, hash, query text and
 * edges, so two graphs differing only in engine, timing, user or job ids are equal.
 */
package com.wellerix.nav.pushextractor.model;

import com.wellerix.nav.extractors.model.EngineType;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

public class LineageGraph {

  private String version;
  private EngineType engineType;
  private String queryHash;
  private String queryText;
  private Instant startTimestamp;

  // Length of query execution
  private long duration;

  private String user;
  private List<Edge> edges;
  private List<String> jobIDs;

  public LineageGraph(String version, String engineType, String queryHash, String queryText, Instant startTimestamp, long duration, String user, List<Edge> edges, List<String> jobIDs) {
    this.version = version;
    this.queryHash = queryHash;
    this.queryText = queryText;
    this.startTimestamp = startTimestamp;
    this.duration = duration;
    this.user = user;
    this.edges = edges;
    this.jobIDs = jobIDs;

    // The engine string is matched ignoring case: "MR" or "mr" gives MR, "Spark" gives SPARK, and
    // any other value, including null, leaves the engine null.
    this.engineType = null;
    if ("mr".equalsIgnoreCase(engineType)) {
      this.engineType = EngineType.MR;
    }
    else if ("spark".equalsIgnoreCase(engineType)) {
      this.engineType = EngineType.SPARK;
    }
  }

  private static List<Edge> edgesFromCdx(List<com.wellerix.cdx.extractor.model.graph.Edge> cdxEdges) {
    List<Edge> edges = Lists.newArrayList();
    for (com.wellerix.cdx.extractor.model.graph.Edge cdxEdge : cdxEdges) {
      // Each cdx edge is converted along with its vertices, so an unknown cdx edge or vertex type
      // name fails here.
      edges.add(new Edge(cdxEdge));
    }
    return edges;
  }

  public LineageGraph(com.wellerix.cdx.extractor.model.graph.LineageGraph graph) {
    // A null cdx engine is passed as null without calling toString; a non-null one goes through
    // the same name matching.
    this(graph.getVersion(), graph.getEngineType() != null ? graph.getEngineType().toString() : null, graph.getQueryHash(), graph.getQueryText(),
            graph.getStartTimestamp(), graph.getDuration(), graph.getUser(), edgesFromCdx(graph.getEdges()),
            graph.getJobIDs());
  }

  public String getVersion() {
    return version;
  }

  public EngineType getEngine() {
    return engineType;
  }

  public String getQueryHash() {
    return queryHash;
  }

  public String getQueryText() {
    return queryText;
  }

  public Instant getStartTimestamp() {
    return startTimestamp;
  }

  public long getDuration() {
    return duration;
  }

  public String getUser() {
    return user;
  }

  public List<Edge> getEdges() {
    return edges;
  }

  public List<String> getJobIDs() {
    return jobIDs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LineageGraph that = (LineageGraph) o;
    return Objects.equal(version, that.version) &&
            Objects.equal(queryHash, that.queryHash) &&
            Objects.equal(queryText, that.queryText) &&
            Objects.equal(edges, that.edges);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(version, queryHash, queryText, edges);
  }
}
