/*
 * Carries the nodes of a lineage result and a cookie string back to the client, with both getters
 * marked as JSON properties. The class is tagged with the filter id LineageFilter, so the mapper
 * that writes it needs a filter registered under that id.
 */
package com.wellerix.nav.lineage.api;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

/**
 * Response containing lineage information.
 */
@ApiModel(description = "Contains lineage nodes for the entity requested.")
@JsonFilter("LineageFilter")
public class LineageResponse {
  private Collection<LineageNode> nodes;
  private String cookie;

  /**
   * Keeps the given collection itself, not a copy, so later changes by the caller show up in the
   * response.
   */
  public LineageResponse(Collection<LineageNode> nodes, String cookie) {
    this.nodes = nodes;
    this.cookie = cookie;
  }

  /**
   * @see #nodes
   */
  @ApiModelProperty("Nodes in the graph that form the lineage.")
  @JsonProperty
  public Collection<LineageNode> getNodes() {
    return nodes;
  }

  public void setNodes(Collection<LineageNode> nodes) {
    this.nodes = nodes;
  }

  /**
   * @see #cookie
   */
  @ApiModelProperty("Cookie specific to this lineage request. Can be passed back to " +
      "server to get additional information.")
  @JsonProperty
  public String getCookie() {
    return cookie;
  }

  public void setCookie(String cookie) {
    this.cookie = cookie;
  }
}
