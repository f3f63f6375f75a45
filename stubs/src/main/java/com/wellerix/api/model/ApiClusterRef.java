// Replacement for the maker's cluster manager REST API client library, which cannot be had:
// a reference to a cluster by name.
package com.wellerix.api.model;

public class ApiClusterRef {

  private String clusterName;

  public ApiClusterRef() {
  }

  public ApiClusterRef(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }
}
