/*
 * Adds an ids list to the v7 query body. Jackson builds it through the annotated constructor from
 * the JSON keys query, ids, limit and cursorMark. The overriding getters only return the parent's
 * values.
 */
package com.wellerix.nav.api.v7;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;

import java.util.List;

/**
 * Wraps the query string and entity ids to be used in POST.
 */
@ApiModel(description = "Wrapper for entities query that adds functionality for passing a list of entity id's.")
public class EntityPostWrapperV7 extends QueryPostWrapperV7 {
  /**
   * Stored as given. It is null when the body omits ids, and duplicates are kept.
   */
  private List<String> ids;

  @JsonCreator
  public EntityPostWrapperV7(@JsonProperty("query") String query,
      @JsonProperty("ids") List<String> ids, @JsonProperty("limit") Integer limit,
      @JsonProperty("cursorMark") String cursorMark) {
    super(query, limit, cursorMark);
    this.ids = ids;
  }

  @Override
  public String getQuery() {
    return super.getQuery();
  }

  public List<String> getIds() {
    return ids;
  }

  @Override
  public Integer getLimit() {
    return super.getLimit();
  }

  @Override
  public String getCursorMark() {
    return super.getCursorMark();
  }

}
