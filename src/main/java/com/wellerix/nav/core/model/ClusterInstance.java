/*
 * Models one cluster run as a searchable entity. Each getter carrying @Field is stored under that
 * schema field and read back through the matching setter. The constructor fills the identity, id,
 * name and UUID; the creation and end times, the owner and the Altus properties come later through
 * setters and may stay null. The type is fixed to CLUSTER_INSTANCE. Because the annotation names
 * exactly one source type, Entity reports CLUSTER as its source type.
 */
package com.wellerix.nav.core.model;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.search.SchemaField;

import org.joda.time.Instant;

/**
 * One running (or ended) cluster, instance of a {@link ClusterTemplate}. Its properties are listed
 * in {@link ClusterInstanceProperties}; the Altus ones are set for transient cloud clusters.
 */
@Searchable(type = "cluster_instance", logicalName = "ClusterInstance",
    sourceTypes = SourceType.CLUSTER, entityTypes = EntityType.CLUSTER_INSTANCE,
    displayName = "Cluster Instance", description = "A cluster, instance of a cluster template.")
public class ClusterInstance extends Entity {

  private String clusterUuid;
  private Instant createTime;
  private Instant endTime;
  private String owner;
  private String altusEnvCrn;
  private String altusClusterCrn;
  private String altusClusterType;
  private String altusWorkerInstanceType;
  private String altusComputeWorkerInstanceType;
  private String altusAwsRegion;

  /**
   * Leaves every field null, identity included, to be filled through setters.
   */
  public ClusterInstance() {
  }

  /**
   * Passes a null source id to Entity, so any source link must come later through setSourceId. The
   * cluster name becomes both the current and the original name, so a later setName keeps the
   * original.
   */
  public ClusterInstance(String identity, long id, String clusterName, String clusterUuid) {
    super(identity, id, null);
    setName(clusterName);
    setOriginalName(clusterName);
    this.clusterUuid = clusterUuid;
  }

  /**
   * Fixed whatever the setters do; it matches the annotation's entity type and is stored under the
   * TYPE field.
   */
  @Override
  public EntityType getType() {
    return EntityType.CLUSTER_INSTANCE;
  }

  /**
   * The UUID is the only cluster-specific value the constructor sets.
   */
  @Field(SchemaField.CLUSTER_UUID)
  public String getClusterUuid() {
    return clusterUuid;
  }

  public void setClusterUuid(String clusterUuid) {
    this.clusterUuid = clusterUuid;
  }

  @Field(SchemaField.CREATED)
  public Instant getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Instant createTime) {
    this.createTime = createTime;
  }

  /**
   * Shares the ENDED schema field with the ended property of CustomEntity.
   */
  @Field(SchemaField.ENDED)
  public Instant getEndTime() {
    return endTime;
  }

  public void setEndTime(Instant endTime) {
    this.endTime = endTime;
  }

  /**
   * Shares the OWNER schema field with CustomEntity's owner.
   */
  @Field(SchemaField.OWNER)
  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  /**
   * These Altus values are plain strings kept as given; nothing in this class checks their format.
   */
  @Field(SchemaField.ALTUS_ENV_CRN)
  public String getAltusEnvCrn() {
    return altusEnvCrn;
  }

  public void setAltusEnvCrn(String altusEnvCrn) {
    this.altusEnvCrn = altusEnvCrn;
  }

  @Field(SchemaField.ALTUS_CLUSTER_CRN)
  public String getAltusClusterCrn() {
    return altusClusterCrn;
  }

  public void setAltusClusterCrn(String altusClusterCrn) {
    this.altusClusterCrn = altusClusterCrn;
  }

  @Field(SchemaField.ALTUS_CLUSTER_TYPE)
  public String getAltusClusterType() {
    return altusClusterType;
  }

  public void setAltusClusterType(String altusClusterType) {
    this.altusClusterType = altusClusterType;
  }

  @Field(SchemaField.ALTUS_WORKER_INSTANCE_TYPE)
  public String getAltusWorkerInstanceType() {
    return altusWorkerInstanceType;
  }

  public void setAltusWorkerInstanceType(String altusWorkerInstanceType) {
    this.altusWorkerInstanceType = altusWorkerInstanceType;
  }

  @Field(SchemaField.ALTUS_COMPUTE_WORKER_INSTANCE_TYPE)
  public String getAltusComputeWorkerInstanceType() {
    return altusComputeWorkerInstanceType;
  }

  public void setAltusComputeWorkerInstanceType(String altusComputeWorkerInstanceType) {
    this.altusComputeWorkerInstanceType = altusComputeWorkerInstanceType;
  }

  @Field(SchemaField.ALTUS_AWS_REGION)
  public String getAltusAwsRegion() {
    return altusAwsRegion;
  }

  public void setAltusAwsRegion(String altusAwsRegion) {
    this.altusAwsRegion = altusAwsRegion;
  }
}
