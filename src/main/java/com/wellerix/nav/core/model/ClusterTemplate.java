/*
 * Models a cluster template, the named set of clusters in one environment, as a searchable entity.
 * The environment name and deployment type are stored under their schema fields. The constructor
 * sets identity, id and name and leaves the source id null. getType is fixed to CLUSTER_TEMPLATE.
 */
package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.search.SchemaField;

/**
 * Template of clusters: the clusters of one name in one environment, each run of which is a
 * {@link ClusterInstance}. Its properties are listed in {@link ClusterTemplateProperties}.
 */
@Searchable(type = "cluster_template", logicalName = "ClusterTemplate",
    sourceTypes = SourceType.CLUSTER, entityTypes = EntityType.CLUSTER_TEMPLATE,
    displayName = "Cluster Template", description = "A template of clusters.")
public class ClusterTemplate extends Entity {

  private String environmentName;
  /**
   * ALTUS for transient cloud clusters, ONPREMISES for long-running ones; null until set when
   * built through the no-argument constructor.
   */
  private DeploymentType deploymentType;

  public ClusterTemplate() {
  }

  public ClusterTemplate(String identity, long id, String name, String environmentName,
      DeploymentType deploymentType) {
    super(identity, id, null);
    setName(name);
    // The original name starts equal to the name, so a later setName leaves it unchanged.
    setOriginalName(name);
    this.environmentName = environmentName;
    this.deploymentType = deploymentType;
  }

  @Override
  public EntityType getType() {
    return EntityType.CLUSTER_TEMPLATE;
  }

  @Field(SchemaField.ENVIRONMENT_NAME)
  public String getEnvironmentName() {
    return environmentName;
  }

  public void setEnvironmentName(String environmentName) {
    this.environmentName = environmentName;
  }

  @Field(SchemaField.DEPLOYMENT_TYPE)
  public DeploymentType getDeploymentType() {
    return deploymentType;
  }

  public void setDeploymentType(DeploymentType deploymentType) {
    this.deploymentType = deploymentType;
  }
}
