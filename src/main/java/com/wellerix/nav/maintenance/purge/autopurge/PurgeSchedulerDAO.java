/*
 * Stores the purge schedule as rows of NAV_PURGE_SCHEDULE through a NamedParameterJdbcTemplate
 * built from the injected DataSource. Reads map each row to a PurgeJobDetails that pairs a
 * PurgeConfig with a PurgeSchedule built from the stored cron string. Writes flatten a
 * PurgeJobDetails into named parameters shared by the insert and update statements. The scheduler
 * calls doesScheduleExist before insertDefaultSchedule, so getSavedScheduleJob then finds a row.
 * Each DataAccessException is passed with a context message and the logger to
 * PersistUtils.handleDataAccessException, and the result is thrown.
 */
package com.wellerix.nav.maintenance.purge.autopurge;

import com.wellerix.nav.maintenance.purge.common.PurgeConfig;
import com.wellerix.nav.persist.PersistUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PurgeSchedulerDAO {
  private static final Logger LOG = LoggerFactory.getLogger(PurgeSchedulerDAO.class.getName());
  /**
   * Built once in the constructor and shared by every query; placeholders such as
   * :cronScheduleString bind from the maps that setUpParams builds.
   */
  private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  private static final String NAV_PURGE_SCHEDULE_TBL_NAME = "NAV_PURGE_SCHEDULE";
  private static final String SELECT_ALL_SQL =
      "SELECT * FROM " + NAV_PURGE_SCHEDULE_TBL_NAME;
  /**
   * With no WHERE clause this rewrites every row, so it relies on the table holding a single
   * schedule row.
   */
  private static final String UPDATE_SCHEDULE_STRING_SQL = "UPDATE " +
      NAV_PURGE_SCHEDULE_TBL_NAME +
      " SET CRON_SCHEDULE_STRING = :cronScheduleString, DELETE_THRESHOLD_MINS = :deleteThresholdMins, RUNTIME_CAP_MINS = :runtimeCapMins, "
      + "STALE_QRY_THRESHOLD_DAYS = :staleQryThresholdDays, DELETE_READ_OPS = :deleteReadOps, RUN_WITHIN_MINS = :runWithinMins";
  private static final String INSERT_SCHEDULE_STRING_SQL =
      "INSERT INTO " + NAV_PURGE_SCHEDULE_TBL_NAME
          + " (CRON_SCHEDULE_STRING, DELETE_THRESHOLD_MINS, RUNTIME_CAP_MINS, STALE_QRY_THRESHOLD_DAYS, DELETE_READ_OPS, RUN_WITHIN_MINS) " +
          "VALUES(:cronScheduleString, :deleteThresholdMins, :runtimeCapMins, "
          + ":staleQryThresholdDays, :deleteReadOps, :runWithinMins)";
  private static final String COUNT_SQL = "SELECT COUNT(*) FROM " + NAV_PURGE_SCHEDULE_TBL_NAME;

  @Autowired
  public PurgeSchedulerDAO(DataSource dataSource) {
    this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  public PurgeJobDetails getSavedScheduleJob() {
    try {
      // The empty map is passed because the select has no parameters; rows are mapped by
      // createResultSetExtractor.
      Collection<PurgeJobDetails> purgeJobDetails = namedParameterJdbcTemplate.query(SELECT_ALL_SQL,
          ImmutableMap.of(), createResultSetExtractor());
      // getOnlyElement throws if the table has zero rows or more than one; those exceptions are
      // not DataAccessException, so they escape the catch below unwrapped.
      return Iterables.getOnlyElement(purgeJobDetails);
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching schedule job data. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  private ResultSetExtractor<Collection<PurgeJobDetails>> createResultSetExtractor() {
    return new ResultSetExtractor<Collection<PurgeJobDetails>>() {
      @Override
      public Collection<PurgeJobDetails> extractData(ResultSet rs)
          throws SQLException, DataAccessException {
        List<PurgeJobDetails> purgeJobsDetails = Lists.newArrayList();
        while (rs.next()) {
          PurgeJobDetails purgeJobDetails = mapRow(rs);
          if (purgeJobDetails != null) {
            purgeJobsDetails.add(purgeJobDetails);
          }
        }
        return purgeJobsDetails;
      }
    };
  }

  /**
   * Columns are read by lower-case name; getLong and getInt give 0 and getBoolean false where a
   * column is SQL NULL. The argument order must match PurgeConfig's constructor: read-op flag,
   * stale days, delete threshold, runtime cap, run-within minutes.
   */
  private PurgeJobDetails mapRow(ResultSet rs) throws SQLException {
    String chronScheduleString = rs.getString("cron_schedule_string");
    long deleteThresholdMins = rs.getLong("delete_threshold_mins");
    long runtimeCapMins = rs.getLong("runtime_cap_mins");
    int staleQryThresholdDays = rs.getInt("stale_qry_threshold_days");
    boolean deleteSelectOps = rs.getBoolean("delete_read_ops");
    int runWithinMins = rs.getInt("run_within_mins");
    return new PurgeJobDetails(
        new PurgeConfig(deleteSelectOps, staleQryThresholdDays, deleteThresholdMins, runtimeCapMins, runWithinMins),
        new PurgeSchedule(chronScheduleString));
  }

  /**
   * Keys must match the named placeholders in both INSERT_SCHEDULE_STRING_SQL and
   * UPDATE_SCHEDULE_STRING_SQL, or the statement fails at binding. deleteReadOps takes the
   * select-operations flag, which mapRow reads back from delete_read_ops.
   */
  private static Map<String, Object> setUpParams(PurgeJobDetails purgeJobDetails) {
    Map<String, Object> parameters = Maps.newHashMap();
    PurgeConfig purgeConfig = purgeJobDetails.getPurgeConfig();
    String newChronScheduleString = purgeJobDetails.getPurgeSchedule().getChronScheduleString();
    parameters.put("cronScheduleString", newChronScheduleString);
    parameters.put("deleteReadOps", purgeConfig.getDeleteSelectOperations());
    parameters.put("deleteThresholdMins", purgeConfig.getDeleteTimeThresholdMinutes());
    parameters.put("runtimeCapMins", purgeConfig.getRuntimeCapMinutes());
    parameters.put("staleQryThresholdDays", purgeConfig.getStaleQueryThresholdDays());
    parameters.put("runWithinMins", purgeConfig.getRunWithinMins());
    return parameters;
  }

  public void updateSchedule(PurgeJobDetails purgeJobDetails) {
    try {
      namedParameterJdbcTemplate.update(UPDATE_SCHEDULE_STRING_SQL, setUpParams(purgeJobDetails));
    } catch (DataAccessException de) {
      String msg = "Error encountered while updating the purge job data. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Adds a row without checking for an existing one; calling it twice leaves two rows, after which
   * getSavedScheduleJob throws.
   */
  public void insertDefaultSchedule(PurgeJobDetails purgeJobDetails) {
    try {
      namedParameterJdbcTemplate.update(INSERT_SCHEDULE_STRING_SQL, setUpParams(purgeJobDetails));
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving the purge job details. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  public boolean doesScheduleExist() {
    try {
      // The Integer result is unboxed here; count > 0 reports a schedule whether one row exists or
      // several.
      int count = namedParameterJdbcTemplate.queryForObject(COUNT_SQL, ImmutableMap.of(),
          Integer.class);
      return count > 0;
    } catch (DataAccessException de) {
      String msg = "Error encountered while checking for schdule existence. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
