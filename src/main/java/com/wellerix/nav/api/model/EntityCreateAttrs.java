/*
 * Request body for creating an entity, extending the updatable attributes with the fields fixed at
 * creation. Parent path and original name are not held here; they are read from and written to the
 * inherited updatedEntity. Source ID, type and dataset container path are kept in this class's own
 * fields. Jackson fills the object through the no-argument constructor and the setters.
 */
package com.wellerix.nav.api.model;

import com.wellerix.nav.core.model.EntityType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Entity create attributes being passed by the user. This will include both updateable and non
 * updateable.
 */
@ApiModel(description = "Contains fields that are required to create an entity that contains"
    + " business metadata. The user can create HDFS or Hive entities using this.")
public class EntityCreateAttrs extends EntityUpdatableAttrs {
  private EntityType type;
  private String datasetContainerPath;

  private String sourceIdentity;

  public EntityCreateAttrs() {}

  /**
   * The JSON key is sourceId, but the value is stored in the sourceIdentity field.
   */
  @JsonProperty
  public void setSourceId(String sourceId) {
    sourceIdentity = sourceId;
  }

  @ApiModelProperty(value = "Identity of the source to which this entity must belong."
      + "", notes = "All entities are owned/extracted from a certain source which provides "
      + "namespace to the entities owned by it. To extract the identity of all sources a "
      + "query of <pre> type:source </pre> can be issued on elements resource.",
      position = 1, required = true)
  public String getSourceId() {
    return sourceIdentity;
  }

  /**
   * Delegates to the inherited updatedEntity, so the parent path is stored with the other entity
   * attributes rather than in a field of this class.
   */
  @JsonProperty
  public void setParentPath(String parentPath) {
    updatedEntity.setParentPath(parentPath);
  }

  @ApiModelProperty(value = "Parent path of the entity being created.", position = 2, required =
      true)
  public String getParentPath() {
    return updatedEntity.getParentPath();
  }

  /**
   * Like the parent path, the original name lives only in updatedEntity; the getter below reads it
   * back from there.
   */
  @JsonProperty
  public void setOriginalName(String originalName) {
    updatedEntity.setOriginalName(originalName);
  }

  @ApiModelProperty(value = "Name of the entity", position = 3, required = true)
  public String getOriginalName() {
    return updatedEntity.getOriginalName();
  }

  @MinimumVersion(5)
  @ApiModelProperty(value = "Type of entity", required = false)
  public EntityType getType() {
    return type;
  }

  @JsonProperty
  public void setType(EntityType type) {
    // Only DATASET, FIELD or null pass the check. Any other type makes the setter throw
    // IllegalArgumentException and leaves the previous type in place.
    Preconditions.checkArgument(type == null || type == EntityType.DATASET
        || type == EntityType.FIELD);
    this.type = type;
  }

  @MinimumVersion(5)
  @ApiModelProperty(value = "File system path to dataset, only used when creating metadata "
      + "for a field", required = false)
  public String getDatasetContainerPath() {
    return datasetContainerPath;
  }

  @JsonProperty
  public void setDatasetContainerPath(String datasetContainerPath) {
    this.datasetContainerPath = datasetContainerPath;
  }
}
