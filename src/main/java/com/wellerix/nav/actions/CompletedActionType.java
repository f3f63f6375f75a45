/*
 * Filter for completed-action queries that selects successful, failed or all records; each
 * constant carries Swagger text for the API docs.
 */
package com.wellerix.nav.actions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public enum CompletedActionType {
  @ApiModelProperty("Successful actions only.")
  SUCCESS,
  @ApiModelProperty("Failed actions only.")
  FAILED,
  @ApiModelProperty("All actions (successful and failed).")
  ALL
}
