/*
 * Response that pairs a set of cluster templates with a map from each operation name to a set of
 * strings. Both are stored and returned exactly as passed, with no copying or checks.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.ClusterTemplate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Set;

@ApiModel(description = "Contains Clusters per operation.")
public class ClustersForOperationsResponse {
  private final Set<ClusterTemplate> clusters;
  private final Map<String, Set<String>> operationsToClustersMapping;

  public ClustersForOperationsResponse(Set<ClusterTemplate> clusters,
      Map<String, Set<String>> mapping) {
    this.clusters = clusters;
    operationsToClustersMapping = mapping;
  }

  @ApiModelProperty(value = "All cluster templates in this response.")
  public Set<ClusterTemplate> getClusters() {
    return clusters;
  }

  /**
   * Exposed as getMapping, so getter-based serialization publishes this under the name mapping
   * rather than the field name.
   */
  @ApiModelProperty(value = "Mapping from operations to cluster templates.")
  public Map<String, Set<String>> getMapping() {
    return operationsToClustersMapping;
  }
}
