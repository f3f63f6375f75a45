/*
 * Reads and writes rows of the NAV_MAINTENANCE_HISTORY table, each recording one maintenance run's
 * type, times, status, stage and message. The configured database type picks the insert statement,
 * the generated-key column name and the offset/limit syntax, and every query runs through one
 * NamedParameterJdbcTemplate. A run is inserted first, which returns the new row id. It is then
 * changed through update or through the narrower updateStatus, updateMessage and updateStage
 * calls, all of which match on that id. Reads map rows back to MaintenanceHistory objects through
 * HistoryResultSetExtractor.
 */
package com.wellerix.nav.maintenance;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.wellerix.nav.utils.MaintenanceHistory.Stage;
import com.wellerix.nav.utils.MaintenanceHistory.Status;
import com.wellerix.nav.utils.MaintenanceHistory.Type;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.sql.DataSource;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Component;

@Component
public class MaintenanceHistoryDAO {
  private static final Logger LOG = LoggerFactory.getLogger(MaintenanceHistoryDAO.class.getName());
  private final DatabaseHandler dbHandler;
  private final DbType dbType;
  private NamedParameterJdbcTemplate jdbcTemplate;
  /**
   * Purge runs with the latest END_TIME come first; where rows with a null END_TIME fall depends
   * on the database's null ordering.
   */
  private static final String SELECT_ALL_PURGE_SQL =
      "SELECT * FROM NAV_MAINTENANCE_HISTORY WHERE TYPE = 'PURGE' ORDER BY END_TIME DESC";
  private static final String INSERT_SQL =
      "INSERT INTO NAV_MAINTENANCE_HISTORY(TYPE, START_TIME, STATUS, MESSAGE, USERNAME)" +
          " VALUES (:type, :start_time, :status, :message, :username)";
  /**
   * On Oracle the ID comes from the NAV_MAINT_HIST_SEQ sequence inside the statement itself, while
   * the other insert leaves ID out for the database to fill.
   */
  private static final String INSERT_SQL_ORACLE =
          "INSERT INTO NAV_MAINTENANCE_HISTORY(ID, TYPE, START_TIME, STATUS, MESSAGE, USERNAME)" +
          " VALUES (NAV_MAINT_HIST_SEQ.nextVal, :type, :start_time, :status, :message, :username)";
  private static final String UPDATE_SQL =
      "UPDATE NAV_MAINTENANCE_HISTORY SET " +
          "START_TIME = :startTime, " +
          "END_TIME = :endTime," +
          "STATUS = :status, " +
          "MESSAGE = :message, " +
          "STAGE = :stage, " +
          "STAGE_PERCENT = :stagePercent " +
          "WHERE ID = :id";
  private static final String UPDATE_STATUS_SQL =
      "UPDATE NAV_MAINTENANCE_HISTORY SET " +
          "STAGE_PERCENT = :stagePercent, MESSAGE = :message WHERE ID = :id";

  private static final String UPDATE_MESSAGE_SQL =
          "UPDATE NAV_MAINTENANCE_HISTORY SET " +
                  "MESSAGE = :message WHERE ID = :id";
  private static final String UPDATE_STAGE_SQL =
      "UPDATE NAV_MAINTENANCE_HISTORY SET " +
      "STAGE = :stage, STAGE_PERCENT = :stagePercent, MESSAGE = :message WHERE ID = :id";
  
  /**
   * The status constant is spliced into the SQL text when the class loads, so it matches the value
   * written by insert only while the enum's string form equals its name().
   */
  private static final String SELECT_RUNNING_SQL =
      "SELECT * FROM NAV_MAINTENANCE_HISTORY WHERE STATUS = '" + Status.IN_PROGRESS
          + "'";
  private static final String SELECT_INPROGRESS_SQL = "SELECT  * FROM NAV_MAINTENANCE_HISTORY " +
          "WHERE  TYPE = '" + Type.PURGE + "' AND STATUS = '" + Status.IN_PROGRESS + "'";

  @Autowired
  public MaintenanceHistoryDAO(NavOptions options, DataSource dataSource) {
    // dbType comes from the configured database type, and dbType in turn supplies the dbHandler
    // used for paging.
    this.dbType = DbType.getDbTypeFromPropertyValue(options.getDatabaseType());
    this.dbHandler = dbType.getDbHandler();
    this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  private String getInsertStatement(){
    return dbType == DbType.ORACLE? INSERT_SQL_ORACLE : INSERT_SQL;
  }

  /**
   * PostgreSQL folds unquoted identifiers to lower case, so the key holder asks for "id" there and
   * for "ID" on other databases.
   */
  private String [] getGeneratedKeys(){
    return  dbType == DbType.POSTGRESQL ? new String[]{"id"} : new String[]{"ID"};
  }

  /**
   * Inserts a new row and returns the id the database assigned. Type and status must be non-null
   * because name() is called on them, while a null start time or username is stored as NULL.
   * END_TIME, STAGE and STAGE_PERCENT are left out of the insert.
   */
  public long insert(MaintenanceHistory history) {
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("type", history.getType().name());
    parameters.put("start_time",
                   history.getStartTime() == null?
                   null : history.getStartTime().getMillis()
                  );
    parameters.put("status", history.getStatus().name());
    parameters.put("message", truncate(history.getMessage(), 1024));
    parameters.put("username", history.getUsername());
    KeyHolder holder = new GeneratedKeyHolder();
    String [] generatedKeys = getGeneratedKeys();
    jdbcTemplate.update(getInsertStatement(),
        new MapSqlParameterSource(parameters), holder
        , generatedKeys);
    return  holder.getKey().longValue();
  }

  /**
   * Overwrites every mutable column of the row with this history's id, so any field left null on
   * the object becomes NULL in the table. A negative stage percent is also written as NULL, which
   * the extractor later reads back as 0.
   */
  public void update(MaintenanceHistory history) {
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("startTime",
                   history.getStartTime() == null?
                   null : history.getStartTime().getMillis()
                  );
    parameters.put("endTime",
                   history.getEndTime() == null?
                   null : history.getEndTime().getMillis()
                  );
    parameters.put("status", history.getStatus().name());
    parameters.put("message", truncate(history.getMessage(), 1024));
    parameters.put("stage", history.getStage() == null ? null : history.getStage().name());
    parameters.put("stagePercent", history.getStagePercent() < 0 ? null : history.getStagePercent());
    parameters.put("id", history.getId());
    jdbcTemplate.update(UPDATE_SQL, parameters);
  }

  /**
   * Sets the progress within the current stage and replaces the message, leaving status and stage
   * as they are. Unlike insert and update, this call does not truncate the message.
   */
  public void updateStatus(long id, int percent, String message) {
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("stagePercent", percent);
    parameters.put("message", message);
    parameters.put("id", id);
    jdbcTemplate.update(UPDATE_STATUS_SQL, parameters);
  }

    public void updateMessage(long id, String message){
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("message", message);
        parameters.put("id", id);
        jdbcTemplate.update(UPDATE_MESSAGE_SQL, parameters);
    }

  /**
   * Moving to a new stage resets its percent to 0 and clears the message to an empty string.
   */
  public void updateStage(long id, Stage stage) {
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("stage", stage.name());
    parameters.put("stagePercent", 0);
    parameters.put("message", "");
    parameters.put("id", id);
    jdbcTemplate.update(UPDATE_STAGE_SQL, parameters);
  }

  /**
   * Keeps a string within maxLength by cutting it and appending "...". A 1500-character message at
   * maxLength 1024 becomes its first 1021 characters plus "...", exactly 1024; null and shorter
   * strings pass through unchanged.
   */
  private String truncate(String s, int maxLength) {
    if (s != null && s.length() > maxLength) {
      return s.substring(0, maxLength-3) + "...";
    }
    return s;
  }

  /**
   * The database-specific handler appends offset and limit, so the paging syntax varies by
   * database while the base query stays the same.
   */
  public Collection<MaintenanceHistory> getAllPurgeHistory(int offset, int limit) {
    String sql = dbHandler.addOffsetLimitClause(SELECT_ALL_PURGE_SQL, offset, limit);
    try {
      return jdbcTemplate.query(sql,
          new HistoryResultSetExtractor());
    } catch (EmptyResultDataAccessException e) {
      return Collections.emptyList();
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching data. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
  /**
   * Returns true when at least one PURGE row still has status IN_PROGRESS.
   */
  public boolean getPurgeInProgress() {
      try {
        Collection<MaintenanceHistory> history = jdbcTemplate.query(SELECT_INPROGRESS_SQL,
                new HistoryResultSetExtractor());
           if (history.isEmpty()) {
               return false;
           }
           else {
               return true;
           }
    } catch (EmptyResultDataAccessException e) {
        return false;
    } catch (DataAccessException de) {
        String msg = "Error encountered while fetching data. ";
        throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Returns the single IN_PROGRESS row of any type, or null when there is none, because
   * getOnlyElement throws NoSuchElementException on an empty result. With two or more such rows,
   * getOnlyElement throws IllegalArgumentException, which is not caught here and reaches the
   * caller.
   */
  public MaintenanceHistory getRunningJob() {
    try {
      return Iterables.getOnlyElement(jdbcTemplate
        .query(SELECT_RUNNING_SQL,
          new HistoryResultSetExtractor()));
    } catch (EmptyResultDataAccessException | NoSuchElementException e) {
      return null;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching data. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Walks the whole result set and builds one MaintenanceHistory per row, keeping the query's
   * order.
   */
  private static class HistoryResultSetExtractor implements
      ResultSetExtractor<Collection<MaintenanceHistory>> {
    @Override
    public Collection<MaintenanceHistory> extractData(ResultSet resultSet)
        throws SQLException, DataAccessException {
      List<MaintenanceHistory> histories = Lists.newArrayList();
      while (resultSet.next()) {
        MaintenanceHistory history = extractSingleRow(resultSet);
        if (history != null) {
            histories.add(history);
        }
      }
      return histories;
    }

    private MaintenanceHistory extractSingleRow(ResultSet resultSet) throws SQLException {
        MaintenanceHistory history = new MaintenanceHistory();
        history.setId(resultSet.getLong("ID"));
        // valueOf throws IllegalArgumentException if a stored TYPE, STATUS or STAGE string is not
        // a constant of the matching enum.
        history.setType(Type.valueOf(resultSet.getString("TYPE")));
        // getLong returns 0 for SQL NULL, so wasNull is checked and an unset START_TIME or END_TIME
        // reads back as null.
        long startTime = resultSet.getLong("START_TIME");
        history.setStartTime(resultSet.wasNull() ? null : new Instant(startTime));
        long endTime = resultSet.getLong("END_TIME");
        history.setEndTime(resultSet.wasNull() ? null : new Instant(endTime));
        history.setStatus(Status.valueOf(resultSet.getString("STATUS")));
        history.setMessage(resultSet.getString("MESSAGE"));
        history.setUsername(resultSet.getString("USERNAME"));
        history.setStage(resultSet.getString("STAGE") == null ? null : Stage.valueOf(resultSet.getString("STAGE")));
        // getInt returns 0 for a NULL STAGE_PERCENT, so a row with no percent cannot be told apart
        // from one at 0.
        history.setStagePercent(resultSet.getInt("STAGE_PERCENT"));
        return history;
    }
  }
}
