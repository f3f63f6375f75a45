/*
 * Wraps a collection of Cluster objects as the root object of a REST response, keeping the
 * collection reference it is given.
 */
package com.wellerix.nav.analytics.dataservices.api.models;

import io.swagger.annotations.ApiModel;

import java.util.Collection;

@ApiModel(description = "Cluster information Root object for use with the rest API.")
public class ClusterInfoRoot {

  private Collection<Cluster> clusterInfos;

  public ClusterInfoRoot(Collection<Cluster> clusterInfos) {
    this.clusterInfos = clusterInfos;
  }

  public Collection<Cluster> getclusterInfos() {
    return clusterInfos;
  }

  public void setclusterInfos(Collection<Cluster> clusterInfos) {
    this.clusterInfos = clusterInfos;
  }
}
