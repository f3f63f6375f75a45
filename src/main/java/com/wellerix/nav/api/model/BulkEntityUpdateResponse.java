/*
 * Mutable result row for a bulk entity update. It pairs a failure message with the original name,
 * parent path and source ID that identify the entity that was not updated. Jackson fills it
 * through the no-argument constructor and the @JsonProperty setters. Swagger lists the getters in
 * the order of their position values, with the message first.
 */
package com.wellerix.nav.api.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * Model class for a Bulk Entity Update Operation response
 */
@ApiModel(
    description = "Response for a Bulk Entity Update. It has all the attributes required to "
        + "identify an entity and a message explaining the reason why that particular entity "
        + "could not be updated")
public class BulkEntityUpdateResponse {
  private String message;
  private String originalName;
  private String parentPath;
  private String sourceId;

  /**
   * Needed by Jackson, which creates an empty instance and then calls the setters; every field
   * stays null until its setter runs.
   */
  public BulkEntityUpdateResponse() {
  }

  @JsonProperty
  public void setMessage(String message) {
    this.message = message;
  }

  @ApiModelProperty(value = "The reason for the failure to update",
      position = 1, required = true)
  public String getMessage() {
    return message;
  }

  @JsonProperty
  public void setOriginalName(String originalName) {
    this.originalName = originalName;
  }


  @ApiModelProperty(value = "The original name", position = 2, required = true)
  public String getOriginalName() {
    return originalName;
  }

  @JsonProperty
  public void setParentPath(String parentPath) {

    this.parentPath = parentPath;
  }

  @ApiModelProperty(value = "The parent path", position = 3, required = true)
  public String getParentPath() {
    return parentPath;
  }

  @JsonProperty
  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  @ApiModelProperty(value = "The source ID", position = 4, required = true)
  public String getSourceId() {
    return sourceId;
  }
}
