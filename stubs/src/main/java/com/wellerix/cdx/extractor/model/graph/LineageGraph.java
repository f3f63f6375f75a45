// Replacement for the maker's CDX metadata stream client library, which cannot be had:
// the column lineage of one Hive or Impala query run.
package com.wellerix.cdx.extractor.model.graph;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.wellerix.cdx.extractor.model.MetadataElement;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.Instant;

public class LineageGraph extends MetadataElement {

  @JsonProperty
  private String queryId;
  @JsonProperty
  private String version;
  @JsonProperty
  private EngineType engineType;
  @JsonProperty
  private String queryHash;
  @JsonProperty
  private String queryText;
  @JsonProperty
  private Instant startTimestamp;
  @JsonProperty
  private long duration;
  @JsonProperty
  private String user;
  @JsonProperty
  private List<Edge> edges = new ArrayList<Edge>();
  @JsonProperty
  private List<String> jobIDs = new ArrayList<String>();

  public String getQueryId() {
    return queryId;
  }

  public String getVersion() {
    return version;
  }

  public EngineType getEngineType() {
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
}
