/*
 * Reads and writes the facet configuration rows in NAV_SEARCH_FACETS over JDBC. getFacets maps
 * every row to a SearchFacet bean. setFacets turns each facet into a named-parameter map and sends
 * them all as one batch insert. Both methods share one NamedParameterJdbcTemplate built from the
 * injected DataSource, and both pass any DataAccessException to PersistUtils and throw what it
 * returns.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.facet.model.SearchFacet;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.SearchFacetsDAO;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class SearchFacetsDAOImpl implements SearchFacetsDAO {

  private static final Logger LOG
          = LoggerFactory.getLogger(SearchFacetsDAOImpl.class.getName());

  private static final String FETCH_FACETS_SQL = "SELECT * FROM NAV_SEARCH_FACETS";

  /**
   * There is no column list, so the three values must follow the table's column order: position,
   * field name, custom field id.
   */
  private static final String INSERT_FACETS_SQL = "INSERT INTO NAV_SEARCH_FACETS VALUES "
          + "(:facet_position, :field_name, :custom_field_id)";

  private final NamedParameterJdbcTemplate jdbcTemplate;

  @Autowired
  public SearchFacetsDAOImpl(DataSource dataSource) {
    this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  @Override
  public Collection<SearchFacet> getFacets() {
    try {
      // BeanPropertyRowMapper fills each SearchFacet by matching column names to its properties,
      // so a column with no matching property is not read.
      return jdbcTemplate.query(FETCH_FACETS_SQL,
              new BeanPropertyRowMapper(SearchFacet.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the facets.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public void setFacets(Collection<SearchFacet> searchFacets) {
    try {
      Collection<Map<String, Object>> allParams = Lists.newLinkedList();
      for (SearchFacet facet : searchFacets) {
        // Each facet must name either a default field or a custom field id. The
        // IllegalArgumentException thrown otherwise is not a DataAccessException, so it escapes
        // the catch. Because the batch runs only after the loop, nothing is inserted when any
        // facet fails this check.
        Preconditions.checkArgument(StringUtils.isNotEmpty(facet.getDefaultPropertyName()) ||
                facet.getCustomPropertyId() != null);
        Map<String, Object> params = Maps.newHashMap();
        params.put("facet_position", facet.getFacetPosition());
        params.put("field_name", facet.getDefaultPropertyName());
        params.put("custom_field_id", facet.getCustomPropertyId());
        allParams.add(params);
      }
      // The whole collection goes out as one batch insert, and rows already in the table are left
      // as they are.
      jdbcTemplate.batchUpdate(INSERT_FACETS_SQL,
              allParams.toArray(new Map[allParams.size()]));
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving the search facets.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
