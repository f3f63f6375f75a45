/*
 * Immutable request body for posting an action. Jackson builds it through the annotated
 * constructor from the JSON keys name, args and entityIds, and the getters return the same
 * references they were given.
 */
package com.wellerix.nav.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;
import java.util.Set;

@ApiModel(description = "Contains fields required to post an action.")
public class ActionPostWrapper {
  private final String name;
  private final Set<String> entityIds;
  private final Map<String, String> args;

  @JsonCreator
  public ActionPostWrapper(@JsonProperty(value = "name") String name,
      @JsonProperty(value = "args") Map<String, String> args,
      @JsonProperty(value = "entityIds") Set<String> entityIds) {
    this.name = name;
    this.args = args;
    // Only entityIds is checked. A missing or null entityIds makes construction throw
    // NullPointerException, while a null name or args is stored as given.
    Preconditions.checkNotNull(entityIds);
    this.entityIds = entityIds;
  }

  @ApiModelProperty(value = "Action that must be performed.")
  public String getName() {
    return this.name;
  }

  @ApiModelProperty(value = "Map of argument name to value that are passed to action.")
  public Map<String, String> getArgs() {
    return this.args;
  }

  @ApiModelProperty(value = "EntityIds on which the action will be performed.")
  public Set<String> getEntityIds() {
    return this.entityIds;
  }
}
