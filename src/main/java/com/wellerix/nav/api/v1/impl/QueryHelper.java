package com.wellerix.nav.api.v1.impl;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.google.common.collect.Sets;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Helper methods to construct solr queries from search params.
 */
public class QueryHelper {
  private static final Set<String> NON_SEARCHABLE_ENTITIES = Sets.newHashSet(
    Entity.getEntityType(Source.class));
  private static final String nonSearchableQueryString;

  static {
    StringBuilder sb = new StringBuilder();
    for (String type : NON_SEARCHABLE_ENTITIES) {
      sb.append(String.format(" -(internalType:%1$s) ", type));
    }
    nonSearchableQueryString = sb.toString();
  }


  /**
   * Create a query to get the correct entities that will be returned in a search
   * response. E.g. excludes non-searchable entity types.
   * @param userQuery The initial, user specified query.
   * @return the combined query, or an empty string if there is no user query
   */
  public String buildSearchableEntitiesQuery(String userQuery) {
    if (StringUtils.trimToEmpty(userQuery).isEmpty()) {
      // If no user query, return empty string.
      return "";
    }

    // Glue together the user query with internal fields that specify what is returned.
    StringBuilder sb = new StringBuilder();
    sb.append("(( %1$s ) %2$s) AND (internalType:*)");
    return String.format(sb.toString(), userQuery, nonSearchableQueryString);
  }

}
