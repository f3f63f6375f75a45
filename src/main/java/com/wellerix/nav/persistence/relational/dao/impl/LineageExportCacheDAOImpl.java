/*
 * Records which entity IDs have already been exported through a cache table and a staging table.
 * Each add batch-inserts the given IDs into staging, then joins staging with the cache to find the
 * IDs already present. It copies the remaining IDs into the cache and always truncates staging in
 * a finally block. Because staging is a shared table, it must be empty when an add starts.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.LineageExportCacheDAO;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link LineageExportCacheDAO} for the
 * relational database.
 */
@Component
public class LineageExportCacheDAOImpl implements LineageExportCacheDAO {

  private static final Logger LOG =
      LoggerFactory.getLogger(LineageExportCacheDAOImpl.class.getName());

  private static final String CACHE_TABLE_NAME = "NAV_LIN_EXPORT_CACHE";
  private static final String STAGING_TABLE_NAME = "NAV_LIN_EXPORT_CACHE_STG";

  /**
   * Inner join of staging and cache gives the staged IDs already present in the cache, which
   * addEntityIds returns.
   */
  private static final String IN_CACHE_SQL =
      "SELECT s.ENTITY_ID FROM " + STAGING_TABLE_NAME + " s INNER JOIN "
          + CACHE_TABLE_NAME + " c ON s.ENTITY_ID = c.ENTITY_ID";

  private static final String INSERT_INTO_STAGING_SQL =
      "INSERT INTO " + STAGING_TABLE_NAME + " VALUES (:id)";

  private static final String INSERT_CACHE_BASE = "INSERT INTO " + CACHE_TABLE_NAME;
  /**
   * Copies every staged row, used when no staged ID is already cached.
   */
  private static final String INSERT_ALL_FROM_STAGING =
      INSERT_CACHE_BASE + " SELECT * FROM " + STAGING_TABLE_NAME;

  private static final String NOT_IN_CACHE_SQL = "SELECT s.ENTITY_ID" + " FROM " + STAGING_TABLE_NAME + " s LEFT JOIN " + CACHE_TABLE_NAME + " c ON s.ENTITY_ID = c.ENTITY_ID WHERE s.ENTITY_ID IS NULL";

  /**
   * Despite its name, this is an anti-join: it copies only the staged IDs that have no matching
   * cache row, so no ID is inserted into the cache twice.
   */
  private static final String INSERT_INTERSECTION_FROM_STAGING =
      INSERT_CACHE_BASE + " SELECT s.ENTITY_ID" + " FROM " + STAGING_TABLE_NAME + " s " + "LEFT JOIN " + CACHE_TABLE_NAME + " c ON s.ENTITY_ID = c.ENTITY_ID" + " WHERE c.ENTITY_ID IS NULL";

  private final NamedParameterJdbcTemplate namedParamJdbcTemplate;

  /**
   * Dependency injected constructor.
   *
   * @param datasource The connection to the underlying db
   */
  @Autowired
  public LineageExportCacheDAOImpl(DataSource datasource) {
    this.namedParamJdbcTemplate = new NamedParameterJdbcTemplate(datasource);
  }

  /**
   * Add entity IDs to the cache, and return the IDs which already existed in the cache as a result
   * of this add.
   *
   * @param entityIds The IDs to add (non empty)
   * @return IDs which already existed in the cache
   */
  @Override
  public Set<Long> addEntityIds(Set<Long> entityIds) {
    // A null or empty set throws IllegalArgumentException before any table is touched.
    Preconditions.checkArgument(CollectionUtils.isNotEmpty(entityIds));

    try {
      // Staging must be filled before the join query runs, and the join must run before the
      // insert. If the insert came first, every ID would appear already cached.
      insertIntoStaging(entityIds);
      Set<Long> inCache = Sets.newHashSet(namedParamJdbcTemplate.queryForList(IN_CACHE_SQL,
          Collections.<String, String>emptyMap(), Long.class));

      namedParamJdbcTemplate.update(getInsertSqlStatement(inCache),
          Collections.<String, String>emptyMap());

      return inCache;
    } catch (DataAccessException de) {
      String msg = "Error encountered while adding entity ids";
      throw PersistUtils.handleDataAccessException(msg, "", de,
          LOG);
    } finally {
      // Runs on success and on failure, so a failed add leaves no staged IDs behind to distort the
      // next call's join.
      clearStaging();
    }
  }

  private String getInsertSqlStatement(Set<Long> inCache) {
    // Example: staged {1,2,3} with cache {2} gives inCache {2}, so the anti-join copies 1 and 3.
    // With cache {} inCache is empty, and the plain copy inserts all three without the join.
    return inCache.isEmpty() ? INSERT_ALL_FROM_STAGING : INSERT_INTERSECTION_FROM_STAGING;
  }

  private void insertIntoStaging(Set<Long> entityIds) {
    try {
      // One single-entry parameter map per ID. The set {5,9} becomes [{id=5},{id=9}], which is
      // sent as one batch of two inserts.
      Map<String, ?>[] batchValues = new Map[entityIds.size()];
      int i=0;
      for (Long id : entityIds) {
        batchValues[i++] = ImmutableMap.of("id", id);
      }
      namedParamJdbcTemplate.batchUpdate(INSERT_INTO_STAGING_SQL, batchValues);
    } catch (DataAccessException de) {
      String msg = "Error encountered while adding entity ids";
      throw PersistUtils.handleDataAccessException(msg, "", de,
          LOG);
    }
  }

  @Override
  public void clearEntityIds() {
    // Empties the whole cache, so every ID counts as new on the next add.
    clear(CACHE_TABLE_NAME);
  }

  private void clearStaging() {
    clear(STAGING_TABLE_NAME);
  }

  /**
   * The table name is concatenated into the SQL because TRUNCATE cannot take it as a bind
   * parameter. Only the two constant table names are passed in.
   */
  private void clear(String table) {
    try {
      namedParamJdbcTemplate
          .update("TRUNCATE TABLE " + table, Collections.<String, String>emptyMap());
    } catch (DataAccessException de) {
      String msg = "Error encountered while truncating the data.";
      throw PersistUtils.handleDataAccessException(msg, msg+". table:"+table, de, LOG);
    }
  }
}
