/*
 * Holds the query, limit and cursor mark sent in a POST body. Jackson creates it through the
 * annotated constructor, and unknown JSON properties are ignored rather than failing the request.
 */
package com.wellerix.nav.api.v7;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

/**
 * Wrapper class used for JSON deserialization when query parameters are sent in the body of a
 * post request.
 */
@ApiModel(description = "Wrapper class used for JSON deserialization when query parameters " +
    "are sent in the body of a post request.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class QueryPostWrapperV7 {
  private String query;
  /**
   * Boxed, so a body without a limit leaves it null rather than zero.
   */
  private Integer limit;
  /**
   * Null when the body has no cursorMark key.
   */
  private String cursorMark;

  @JsonCreator
  public QueryPostWrapperV7(@JsonProperty("query") String query, @JsonProperty("limit") Integer limit,
      @JsonProperty("cursorMark") String cursorMark) {
    this.query = query;
    this.limit = limit;
    this.cursorMark = cursorMark;
  }

  public String getQuery() {
    return query;
  }

  public Integer getLimit() {
    return limit;
  }

  public String getCursorMark() {
    return cursorMark;
  }
}
