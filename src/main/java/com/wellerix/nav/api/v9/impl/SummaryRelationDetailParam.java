/*
 * Request body naming two sets of node ids and a cookie. Jackson builds it through the annotated
 * constructor, which rejects a null or empty set and a null or empty cookie with
 * IllegalArgumentException. The fields are set only there and have no setters. Swagger annotations
 * describe the fields for the API docs.
 */
package com.wellerix.nav.api.v9.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Contains information to get summary relation details.
 */
@ApiModel(description = "Contains information to get summary relation details.")
public class SummaryRelationDetailParam {

  private Set<String> firstNodeIds;

  private Set<String> secondNodeIds;

  private String cookie;

  /**
   * Jackson binds the JSON fields firstNodeIds, secondNodeIds and cookie to these parameters by
   * name. A missing field arrives as null and fails the matching check.
   */
  @JsonCreator
  public SummaryRelationDetailParam(@JsonProperty("firstNodeIds") Set<String> firstNodeIds,
      @JsonProperty("secondNodeIds") Set<String> secondNodeIds,
      @JsonProperty("cookie") String cookie) {
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(firstNodeIds));
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(secondNodeIds));
    Preconditions.checkArgument(StringUtils.isNotEmpty(cookie));
    // The caller's sets are stored as given, not copied, so later changes to them show through the
    // getters.
    this.firstNodeIds = firstNodeIds;
    this.secondNodeIds = secondNodeIds;
    this.cookie = cookie;
  }

  /**
   * Identities of the first nodes in the summary link.
   */
  @ApiModelProperty(value = "Identities of the first nodes in the summary link.")
  public Set<String> getFirstNodeIds() {
    return firstNodeIds;
  }

  /**
   * Identities of the second nodes in the summary link.
   */
  @ApiModelProperty(value = "Identities of the second nodes in the summary link.")
  public Set<String> getSecondNodeIds() {
    return secondNodeIds;
  }

  /**
   * Cookie that was part of original lineage response.
   */
  @ApiModelProperty(value = "Cookie that was part of original lineage response.")
  public String getCookie() {
    return cookie;
  }
}
