/*
 * Holds a cluster's id and display text. Equality and hash code use only the id, so two instances
 * with the same id but different display text are equal and become one element in a hash set.
 */
package com.wellerix.nav.analytics.dataservices.api.models;

import com.google.common.base.Objects;

public class Cluster {

  private String clusterId;
  private String clusterDisplayText;


  public Cluster(String clusterId, String clusterDisplayText) {
    this.clusterId = clusterId;
    this.clusterDisplayText = clusterDisplayText;
  }

  public String getClusterId() {
    return clusterId;
  }

  public void setClusterId(String clusterId) {
    this.clusterId = clusterId;
  }

  public String getClusterDisplayText() {
    return clusterDisplayText;
  }

  public void setClusterDisplayText(String clusterDisplayText) {
    this.clusterDisplayText = clusterDisplayText;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(clusterId);
  }

  @Override
  public boolean equals(Object obj) {
    // A null or non-Cluster argument fails the instanceof test, so the method returns false.
    if (obj instanceof Cluster) {
      Cluster otherClusterInfo = (Cluster) obj;
      return Objects.equal(this.clusterId, otherClusterInfo.clusterId);
    }
    return false;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("clusterId", clusterId)
        .add("clusterDisplayText", clusterDisplayText)
        .toString();
  }

}
