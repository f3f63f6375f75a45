/*
 * Stores and reads action execution status rows in the NAV_ACTION_STATUS table through a
 * named-parameter JDBC template. The constructor derives a DbType from the configured database
 * type, and that choice decides three things later: which insert statement is used, the case of
 * the generated key column, and how offset and limit are written. Action arguments are kept as a
 * JSON string, written by the injected ObjectMapper in createParams and parsed back by
 * StatusRowMapper. Callers can fetch rows by id, insert a row and get its generated id back, or
 * page through rows newest first, filtered by state and user.
 */
package com.wellerix.nav.actions.impl;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.actions.ActionsDAO;
import com.wellerix.nav.actions.CompletedActionType;
import com.wellerix.nav.actions.exec.model.ActionExecStatus;
import com.wellerix.nav.actions.exec.model.ActionExecStatus.ActionState;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class ActionsDAOImpl implements ActionsDAO {

  private static final Logger LOG = LoggerFactory.getLogger(ActionsDAOImpl.class.getName());

  private final NamedParameterJdbcTemplate jdbcTemplate;
  private final NavOptions navOptions;
  private static final String FETCH_ACTION_STATUS = "SELECT ACTION_ID, ERROR, "
      + "STATE, EVENT_TIME, ACTION_NAME, ACTION_ARGS, USERNAME, POLICY_NAME FROM "
      + "NAV_ACTION_STATUS WHERE ACTION_ID IN (:ids)";
  private static final String INSERT_ACTION_STATUS = "INSERT INTO NAV_ACTION_STATUS(ERROR, STATE, "
      + "EVENT_TIME, ACTION_NAME, ACTION_ARGS, USERNAME, POLICY_NAME) VALUES (:error, :state, "
      + ":eventTime, :actionName, :actionArgs, :userName, :policyName)";
  private static final String INSERT_ACTION_STATUS_ORCL =
      "INSERT INTO NAV_ACTION_STATUS(ACTION_ID, ERROR, "
      + "STATE, EVENT_TIME, ACTION_NAME, ACTION_ARGS, USERNAME, POLICY_NAME) VALUES (NAV_ACTIONS_SEQ.nextVal"
      + ", :error, :state, :eventTime, :actionName, :actionArgs, :userName, :policyName)";
  private static final String FETCH_ACTION_STATUS_ORDERED =
      "SELECT ACTION_ID, ERROR, STATE, EVENT_TIME, ACTION_NAME, ACTION_ARGS, USERNAME, POLICY_NAME"
      + " FROM NAV_ACTION_STATUS %s ORDER BY EVENT_TIME DESC";
  private static final String FETCH_SUCCESS_FILTER =
      "STATE = '" + ActionState.SUCCESS + "'";
  private static final String FETCH_FAILED_FILTER =
       "STATE = '" + ActionState.FAILED + "'";
  private final DatabaseHandler dbHandler;
  private final ObjectMapper objectMapper;
  /** The type of database being used. */
  private final DbType dbType;

  @Autowired
  public ActionsDAOImpl(DataSource ds, NavOptions navOptions,
      ObjectMapper navigatorObjectMapper) {
    this.navOptions = navOptions;
    this.jdbcTemplate = new NamedParameterJdbcTemplate(ds);
    this.dbType = DbType.getDbTypeFromPropertyValue(navOptions.getDatabaseType());
    this.dbHandler = dbType.getDbHandler();
    this.objectMapper = navigatorObjectMapper;
  }

  @Override
  public Collection<ActionExecStatus> getActionExecStatus(Collection<Long> actionIds) {
    // Fewer than 500 ids are allowed; a larger collection throws IllegalArgumentException before
    // any SQL runs. The template expands :ids into one placeholder per element.
    Preconditions.checkArgument(actionIds.size() < 500);
    try {
      return jdbcTemplate.query(FETCH_ACTION_STATUS,
        Collections.singletonMap("ids", actionIds), new StatusRowMapper(objectMapper));
    } catch (DataAccessException de) {
      // Spring data access failures are converted by PersistUtils, and the exception it returns is
      // thrown here.
      throw PersistUtils.
          handleDataAccessException(
              "Database error encountered in fetching " + "action statuses.", "", de, LOG);
    }
  }

  @Override
  public long insertActionExecStatus(ActionExecStatus status) {
    Preconditions.checkArgument(status != null);
    KeyHolder holder = new GeneratedKeyHolder();
    String insertStatement = getInsertStatement();
    // The key holder captures this column's value, so the name must match what the driver reports
    // for the table.
    String[] generatedKeys = getGeneratedKeys();
    jdbcTemplate.update(insertStatement, new MapSqlParameterSource(createParams(status)), holder,
        generatedKeys);

    // The returned id is the ACTION_ID the database generated for the new row.
    return holder.getKey().longValue();
  }

  @Override
  public List<ActionExecStatus> getCompletedActions(int offset, int limit,
      CompletedActionType actionType, String username) {
    String whereClause = getWhereClause(actionType, username);
    // The filter goes into the %s slot ahead of ORDER BY. For example, FAILED with a username
    // gives a WHERE clause with the failed-state filter AND USERNAME = :username, followed by the
    // descending EVENT_TIME order.
    String sql = String.format(FETCH_ACTION_STATUS_ORDERED, whereClause);
    // Paging syntax differs by database, so the dialect handler appends it after the ordering.
    sql = dbHandler.addOffsetLimitClause(sql, offset, limit);

    try {
      // The username is bound only when it is present, which matches getWhereClause adding the
      // :username placeholder only in that case.
      return (username == null) ? jdbcTemplate.query(sql, new StatusRowMapper(objectMapper)) :
          jdbcTemplate.query(sql, ImmutableMap.of("username", username),
              new StatusRowMapper(objectMapper));
    } catch (DataAccessException de) {
      throw PersistUtils.
          handleDataAccessException(
              "Database error encountered in completed actions.", "", de, LOG);
    }
  }

  private String getWhereClause(CompletedActionType actionType, String username) {
    List<String> whereClauses = Lists.newArrayList();
    // A null actionType makes this switch throw NullPointerException.
    switch (actionType) {
    case ALL:
      break;
    case SUCCESS:
      whereClauses.add(FETCH_SUCCESS_FILTER);
      break;
    case FAILED:
      whereClauses.add(FETCH_FAILED_FILTER);
      break;
    default:
      // Any enum constant not handled above is rejected.
      throw new RuntimeException("Unsupported actionType.");
    }
    if (username != null) {
      whereClauses.add("USERNAME = :username");
    }

    StringBuilder returnString = new StringBuilder();
    // For ALL with no username the result is an empty string, so the query has no WHERE clause and
    // returns every row.
    if (!whereClauses.isEmpty()) {
      returnString.append(" WHERE ");
      Joiner.on(" AND ").appendTo(returnString, whereClauses);
    }
    return returnString.toString();
  }

  private Map<String, ?> createParams(ActionExecStatus status) {
    Map<String, Object> returnMap = Maps.newHashMap();
    try {
      returnMap.put("error", status.getError());
      // State must be non-null. It is stored by enum name so that StatusRowMapper can restore it
      // with valueOf.
      Preconditions.checkNotNull(status.getState());
      returnMap.put("state", status.getState().name());
      // The status end time is what gets stored as EVENT_TIME, the column used for newest-first
      // ordering.
      returnMap.put("eventTime", status.getEndTime());
      returnMap.put("actionName", status.getName());
      // Args are stored as JSON text, which StatusRowMapper parses back into a Map<String,
      // String>.
      returnMap.put("actionArgs", objectMapper.writeValueAsString(status.getArgs()));
      returnMap.put("userName", status.getUser());
      returnMap.put("policyName", status.getPolicyName());

    } catch (JsonProcessingException e) {
      // A serialization failure is rethrown wrapped in an unchecked exception, so the map is never
      // returned partly filled.
      Throwables.propagate(e);
    }
    return returnMap;
  }

  /**
   * The id must be provided for Oracle.
   * @return The insert statement.
   */
  public String getInsertStatement() {
    // On Oracle the id comes from NAV_ACTIONS_SEQ.nextVal. Other databases generate ACTION_ID
    // themselves.
    return (dbType == DbType.ORACLE) ? INSERT_ACTION_STATUS_ORCL: INSERT_ACTION_STATUS;
  }

  /**
   * Returns the generated key column of the NAV_ACTION_STATUS table.
   * The key name case needs to match the case in SQL table.
   * @return The name of the column where the keys are generated.
   */
  public String[] getGeneratedKeys() {
    // PostgreSQL reports the column name in lower case, while the other databases use upper case.
    return (dbType == DbType.POSTGRESQL) ? new String[]{"action_id"}: new String[]{"ACTION_ID"};
  }

  private static final class StatusRowMapper implements RowMapper<ActionExecStatus> {

    private final ObjectMapper objectMapper;

    private StatusRowMapper(ObjectMapper objectMapper) {
      this.objectMapper = objectMapper;
    }

    @Override
    public ActionExecStatus mapRow(ResultSet resultSet, int i) throws SQLException {
      try {
        long id = resultSet.getLong("ACTION_ID");
        String error = resultSet.getString("ERROR");
        // valueOf throws IllegalArgumentException if the stored text is not an ActionState
        // constant name.
        ActionState state = ActionState.valueOf(resultSet.getString("STATE"));
        long endTime = resultSet.getLong("EVENT_TIME");
        String name = resultSet.getString("ACTION_NAME");
        String user = resultSet.getString("USERNAME");
        String policyName = resultSet.getString("POLICY_NAME");
        Map<String, String> args = null;
        // Args are parsed from the JSON written by createParams. A parse failure takes the
        // IOException branch below.
        args = objectMapper.
            readValue(resultSet.getString("ACTION_ARGS"),
                new TypeReference<Map<String, String>>() {});
        return new ActionExecStatus(id, error, state, endTime, name, args, user, policyName);
      } catch (IOException e) {
        Throwables.propagate(e);
        // appease compiler
        return null;
      }
    }

  }
}
