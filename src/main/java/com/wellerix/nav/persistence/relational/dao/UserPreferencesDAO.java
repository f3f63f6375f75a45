/*
 * Keeps one preferences string per user name in the NAV_USER_PREFERENCES table, through a
 * NamedParameterJdbcTemplate built from the DataSource given to the constructor. getPreferences
 * reads the PREFERENCES CLOB as a String. setPreferences calls getPreferences to choose between
 * UPDATE and INSERT, and deletePreferences removes the user's row. All three methods are
 * synchronized on the instance, so within one DAO the read-then-write in setPreferences is not
 * interleaved with another of these calls. A DataAccessException is passed to
 * PersistUtils.handleDataAccessException and the exception it returns is thrown.
 */
package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.persist.PersistUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

/**
 * A custom DAO class to manage user preferences
 */
public class UserPreferencesDAO {
  private static final Logger LOG =
      LoggerFactory.getLogger(UserPreferencesDAO.class.getName());
  private NamedParameterJdbcTemplate namedParamJdbcTemplate;

  /**
   * The :user and :preferences placeholders are bound by name from the parameter map or source
   * built in each method.
   */
  private static final String FETCH_SQL = "SELECT * FROM NAV_USER_PREFERENCES"
      + " WHERE USERNAME = :user";
  private static final String INSERT_SQL = "INSERT INTO NAV_USER_PREFERENCES"
      + " (USERNAME, PREFERENCES) VALUES (:user, :preferences)";
  private static final String UPDATE_SQL = "UPDATE NAV_USER_PREFERENCES SET "
      + "PREFERENCES = :preferences WHERE USERNAME = :user";
  private static final String DELETE_SQL = "DELETE FROM NAV_USER_PREFERENCES"
      + " WHERE USERNAME = :user";

  public UserPreferencesDAO(DataSource dataSource) {
    this.namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  /**
   * Fetches the user's stored preferences from the database. If no preferences
   * are found, null is returned.
   */
  public synchronized String getPreferences(String user) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("user", user);
      // Each matching row maps to its PREFERENCES text; if a user had two rows, getOnlyElement
      // below would throw IllegalArgumentException, which the DataAccessException handler does not
      // catch.
      List<String> results = namedParamJdbcTemplate.query(FETCH_SQL, parameters,
          new RowMapper<String>() {
        @Override
        public String mapRow(ResultSet rs, int rowNum) throws SQLException {
          LobHandler lobHandler = new DefaultLobHandler();
          // This loads the entire stream into memory as a String.
          return lobHandler.getClobAsString(rs, "PREFERENCES");
        }
      });
      if (results.isEmpty()) {
        // No preferences found for this user.
        return null;
      }
      return Iterables.getOnlyElement(results);
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching preferences for the user:"
          + user;
      // The helper returns the exception rather than throwing it, and this throw ends the method
      // on that path.
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Writes the preferences to the DB, either by issuing an INSERT or an UPDATE
   * sql statement as appropriate.
   */
  public synchronized void setPreferences(String user, String preferences) {
    // Null or empty preferences fail with IllegalArgumentException before any database access; the
    // user argument is not checked.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(preferences));
    try {
      MapSqlParameterSource params = new MapSqlParameterSource();
      params.addValue("user", user, Types.VARCHAR);
      // Bound as CLOB, matching the way getPreferences reads the column with getClobAsString.
      params.addValue("preferences", preferences, Types.CLOB);
      // The existing row is read first; the nested synchronized call re-enters this instance's
      // monitor, which Java allows. A first save for a user takes the INSERT branch, and every
      // later save takes UPDATE.
      if (getPreferences(user) != null) {
        // We've seen this user before. Do an UPDATE.
        namedParamJdbcTemplate.update(UPDATE_SQL, params);
      } else {
        // Doesn't exist in the table. Do an INSERT.
        namedParamJdbcTemplate.update(INSERT_SQL, params);
      }
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving preferences for the user:"
          + user;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  public synchronized void deletePreferences(String user) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("user", user);
      // A user with no row affects zero rows and raises no error.
      namedParamJdbcTemplate.update(DELETE_SQL, parameters);
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting preferences for the user:"
          + user;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
