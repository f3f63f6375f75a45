/*
 * Stores policies and their optional schedules in two tables through Spring's named-parameter JDBC
 * template, and keeps a scheduler in step with the stored schedules. Reads left-join each policy
 * row to its schedule row and turn it into a DrlPolicy or an ActionsPolicy, depending on whether
 * ui_data is null. The create and update methods first pass through validate, then re-read the
 * stored row and return it. Setting a schedule deletes the old schedule row and unschedules its
 * job before inserting and scheduling the new one. init hands every stored schedule to the
 * scheduler once the bean is built, and DataAccessExceptions are rethrown as whatever
 * PersistUtils.handleDataAccessException returns.
 */
package com.wellerix.nav.policy.impl;

import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.policy.PolicyDAO;
import com.wellerix.nav.policy.model.ActionsPolicy;
import com.wellerix.nav.policy.model.DrlPolicy;
import com.wellerix.nav.policy.model.Policy;
import com.wellerix.nav.policy.model.PolicySchedule;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PolicyDAOImpl implements PolicyDAO {
  /**
   * Set when the configured database type equals "oracle" in any case; it makes create use
   * INSERT_SQL_ORCL, which fills ID from NAV_POLICIES_SEQ, instead of INSERT_SQL, which omits the
   * ID column.
   */
  private final boolean isOracle;
  private final PolicyScheduler scheduler;

  private NamedParameterJdbcTemplate namedParamJdbcTemplate;

  private static final Logger LOG = LoggerFactory.getLogger(PolicyDAOImpl.class);

  /**
   * The outer join keeps policies that have no schedule, with every s.* column null. The aliases
   * keep the schedule's policy_id and last_run_on apart from the policy table's own columns, and
   * mapRow reads sPolicyId to decide whether a schedule exists.
   */
  private static final String FETCH_ALL_SQL = "SELECT p.*, s.policy_id as sPolicyId, s.last_run_on as sLastRun,"
      + " s.schedule_type, s.start_time, s.end_time, s.repeat_interval, s.repeat_interval_unit "
      + "   FROM NAV_POLICIES p LEFT OUTER JOIN NAV_POLICY_SCHEDULE s "
      + "         ON (p.ID = s.policy_id) ";
  private static final String FETCH_SINGLE_SQL_BY_ID = "SELECT p.*, s.policy_id as sPolicyId, s.last_run_on as sLastRun,"
      + " s.schedule_type, s.start_time, s.end_time, s.repeat_interval, s.repeat_interval_unit "
      + "   FROM NAV_POLICIES p LEFT OUTER JOIN NAV_POLICY_SCHEDULE s "
      + "         ON (p.ID = s.policy_id) "
      + " WHERE ID = :id";
  private static final String FETCH_SINGLE_SQL_BY_NAME = "SELECT p.*, s.policy_id as sPolicyId, s.last_run_on as sLastRun,"
      + " s.schedule_type, s.start_time, s.end_time, s.repeat_interval, s.repeat_interval_unit "
      + "   FROM NAV_POLICIES p LEFT OUTER JOIN NAV_POLICY_SCHEDULE s "
      + "         ON (p.ID = s.policy_id) "
      + " WHERE name = :name";

  private static final String FETCH_SCHEDULE_SQL = " SELECT * FROM NAV_POLICY_SCHEDULE WHERE policy_id = :id";

  /**
   * The named parameters match the keys built by createParameters; the extra "id" key in that map
   * is simply unused here.
   */
  private static final String INSERT_SQL = "INSERT INTO NAV_POLICIES (NAME, DESCRIPTION, "
      + "QUERY, DRL, UI_DATA, STATUS, CREATED_BY, CREATED_ON, UPDATED_BY, UPDATED_ON, LAST_RUN_ON, ENABLED)"
      + " VALUES (:name, :description, :query, :drl, :uiData, :status, "
      + ":createdBy, :createdOn, :updatedBy, :updatedOn, :lastRunOn, :isEnabled)";
  private static final String INSERT_SQL_ORCL = "INSERT INTO NAV_POLICIES (ID, NAME, "
      + "DESCRIPTION, QUERY, DRL, UI_DATA, STATUS, CREATED_BY, CREATED_ON, UPDATED_BY, "
      + "UPDATED_ON, LAST_RUN_ON, ENABLED) VALUES (NAV_POLICIES_SEQ.nextval, "
      + ":name, :description, :query, :drl, :uiData, :status, :createdBy, "
      + ":createdOn, :updatedBy, :updatedOn, :lastRunOn, :isEnabled)";
  private static final String INSERT_SQL_SCHEDULE = "INSERT INTO NAV_POLICY_SCHEDULE"
      + " (POLICY_ID, SCHEDULE_TYPE, START_TIME, END_TIME, REPEAT_INTERVAL, REPEAT_INTERVAL_UNIT)"
      + " VALUES (:policyId, "
      + ":scheduleType, :startTime, :endTime, :repeatInterval, :repeatIntervalUnit)";
  /**
   * CREATED_BY, CREATED_ON and LAST_RUN_ON are left out, so an update keeps the values written at
   * creation or by updateLastRun.
   */
  private static final String UPDATE_SQL = "UPDATE NAV_POLICIES SET NAME = :name,"
      + " DESCRIPTION = :description, QUERY = :query, DRL = :drl, "
      + "    STATUS = :status, UI_DATA = :uiData, "
      + "    UPDATED_BY = :updatedBy, UPDATED_ON = :updatedOn, ENABLED = :isEnabled"
      + " WHERE ID = :id";
  private static final String UPDATE_LAST_RUN_SQL = "UPDATE NAV_POLICIES SET LAST_RUN_ON"
      + " = :lastRunOn"
      + " WHERE ID = :id";
  /**
   * The last run time is kept in both tables; updateLastRun writes this statement only for
   * policies that carry a schedule.
   */
  private static final String UPDATE_SCHEDULE_LAST_RUN_SQL =
      "UPDATE NAV_POLICY_SCHEDULE SET LAST_RUN_ON"
          + " = :lastRunOn WHERE POLICY_ID = :id";
  private static final String DELETE_SQL = "DELETE FROM NAV_POLICIES WHERE ID = :id";
  private static final String DELETE_SQL_SCHEDULE = "DELETE FROM NAV_POLICY_SCHEDULE WHERE "
      + "POLICY_ID = :id";

  /**
   * Read once from the options; validate consults it on every create and update.
   */
  private final boolean isCodeEnabled;

  @Autowired
  public PolicyDAOImpl(DataSource dataSource, NavOptions options, PolicyScheduler scheduler) {
    namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    String dbType = options.getDatabaseType();
    isOracle = "oracle".equalsIgnoreCase(dbType);
    this.scheduler = scheduler;
    isCodeEnabled = options.isPolicyExpressionEnabled();
  }

  /**
   * Package-visible so tests can trigger the rescheduling directly, without a container.
   */
  @PostConstruct
  @VisibleForTesting
  //Initialize scheduler when spring bean constructed
  void init() {
    //Reschedule any policies that have a schedule.
    for (Policy policy : getPolicies()) {
      if (policy.getPolicySchedule() != null) {
        scheduler.schedulePolicy(policy.getPolicySchedule());
      }
    }
  }

  @Override
  public Policy create(Policy policy) {
    // Runs before any SQL, so a rejected policy leaves the table untouched. The returned policy
    // comes from a fresh read, so it carries the stored id. It is null if the stored ui_data
    // cannot be parsed, and findByName throws if another row already has the same name.
    validate(policy);
    final String sql = isOracle ? INSERT_SQL_ORCL : INSERT_SQL;
    try {
      namedParamJdbcTemplate.update(sql, createParameters(policy));
    } catch (DataAccessException de) {
      String msg = "Error encountered while creating the policy " + policy.getName();
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }

    // Look up the stored policy by its name to get its generated id.
    return findByName(policy.getName());
  }

  private void validate(Policy policy) {
    // Only this one combination fails: code present while the expression option is off. Every
    // other policy passes.
    if ( !isCodeEnabled && policy.isCodeExists() ) {
      throw new IllegalArgumentException("Policy contains expressions but the navigator "
      + "policy expression option has not been enabled.");
    }

  }

  private Policy findByName(String name) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("name", name);
      Collection<Policy> matches = namedParamJdbcTemplate.query(FETCH_SINGLE_SQL_BY_NAME,
          parameters, createResultSetExtractor());

      // Returns null when nothing matches and throws IllegalArgumentException when more than one
      // row matches the name.
      return Iterables.getOnlyElement(matches, null);
    } catch (DataAccessException de) {
      String msg = "Error encountered finding the policy with the name " + name + ". ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public Collection<Policy> getPolicies() {
    try {
      return namedParamJdbcTemplate.query(FETCH_ALL_SQL,
          new BeanPropertySqlParameterSource(Policy.class),
          createResultSetExtractor());
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching policies";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Collects every row into a list in query order. Rows that mapRow returns as null are dropped,
   * so one policy with unreadable ui_data is left out of the results instead of failing the whole
   * query.
   */
  private ResultSetExtractor<Collection<Policy>> createResultSetExtractor() {
    return new ResultSetExtractor<Collection<Policy>>() {
      @Override
      public Collection<Policy> extractData(ResultSet rs) throws SQLException,
          DataAccessException {
        List<Policy> policies = Lists.newArrayList();
        while (rs.next()) {
          Policy policy = mapRow(rs);
          if (policy != null) {
            policies.add(policy);
          }
        }
        return policies;
      }
    };
  }

  private Policy mapRow(ResultSet rs) throws SQLException {
    Policy ret;
    String uiData = rs.getString("ui_data");
    // The column decides the class: rows written for a DrlPolicy have null ui_data, and rows
    // written for an ActionsPolicy have null drl (see createParameters).
    if (uiData == null) {
      ret = new DrlPolicy(rs.getString("drl"));
    } else {
      try {
        ActionsPolicy actionsPolicy = new ActionsPolicy();
        actionsPolicy.readJsonData(uiData);
        ret = actionsPolicy;
      } catch (IOException e) {
        // Logged and skipped rather than thrown; callers then see the policy as absent.
        LOG.error("Unable to create policy", e);
        return null;
      }
    }
    ret.setId(rs.getInt("id"));
    ret.setName(rs.getString("name"));
    ret.setDescription(rs.getString("description"));
    ret.setQuery(rs.getString("query"));
    ret.setStatus(rs.getString("status"));
    ret.setCreatedBy(rs.getString("created_by"));
    ret.setCreatedOn(rs.getLong("created_on"));
    ret.setUpdatedBy(rs.getString("updated_by"));
    ret.setUpdatedOn(rs.getLong("updated_on"));
    ret.setEnabled(rs.getBoolean("enabled"));
    // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a never-run policy from
    // one stamped at epoch 0; lastRunOn stays unset when the column is null.
    Long lastRunOn = rs.getLong("last_run_on");
    if (!rs.wasNull()) {
      ret.setLastRunOn(new Instant(lastRunOn));
    }

    //Get policy schedule
    int schedulePolicyId = rs.getInt("sPolicyId");
    // getInt turns a NULL join column into 0, so 0 means the outer join found no schedule row. For
    // example, a policy with id 7 and no schedule reads sPolicyId NULL, which becomes 0, and gets
    // no schedule.
    if (schedulePolicyId != 0) {
      PolicySchedule schedule = new PolicySchedule();
      schedule.setPolicyId(schedulePolicyId);

      String scheduleType = rs.getString("schedule_type");
      // The stored string must be an exact constant name as written by createScheduleParameters;
      // any other value throws IllegalArgumentException, and null throws NullPointerException.
      schedule.setScheduleType(PolicySchedule.ScheduleType.valueOf(scheduleType));

      Long lastRunTime = rs.getLong("sLastRun");
      if (!rs.wasNull()) {
        schedule.setLastRunOn(lastRunTime);
      }
      Long startTime = rs.getLong("start_time");
      if (!rs.wasNull()) {
        schedule.setStartTime(startTime);
      }
      Long endTime = rs.getLong("end_time");
      if (!rs.wasNull()) {
        schedule.setEndTime(endTime);
      }
      // Not null-checked: a NULL repeat_interval becomes 0.
      schedule.setRepeatInterval(rs.getLong("repeat_interval"));

      String repeatIntervalUnit = rs.getString("repeat_interval_unit");
      if (repeatIntervalUnit != null) {
        schedule.setRepeatIntervalUnit(PolicySchedule.
            ScheduleRepeatIntervalUnit.valueOf(repeatIntervalUnit));
      }
      ret.setPolicySchedule(schedule);
    }
    return ret;
  }

  /**
   * Exactly one of uiData and drl is set for the two known subclasses, with the other set to null.
   * For example, an ActionsPolicy is stored with JSON in ui_data and NULL drl, and is read back by
   * mapRow as an ActionsPolicy.
   */
  private Map<String, Object> createParameters(Policy policy) {
    Map<String, Object> parameters = Maps.newHashMap();

    parameters.put("id", policy.getId());
    parameters.put("name", policy.getName());
    parameters.put("description", policy.getDescription());
    parameters.put("query", policy.getQuery());
    parameters.put("status", policy.getStatus());
    parameters.put("createdBy", policy.getCreatedBy());
    parameters.put("createdOn", policy.getCreatedOn());
    parameters.put("updatedBy", policy.getUpdatedBy());
    parameters.put("updatedOn", policy.getUpdatedOn());
    parameters.put("lastRunOn", policy.getLastRunOn());
    parameters.put("isEnabled", policy.isEnabled());
    if (policy instanceof ActionsPolicy) {
      parameters.put("uiData", ((ActionsPolicy) policy).writeJsonData());
      parameters.put("drl", null);
    } else if (policy instanceof DrlPolicy) {
      parameters.put("uiData", null);
      parameters.put("drl", ((DrlPolicy) policy).getDrl());
    }

    return parameters;
  }

  /**
   * Create schedule parameters for NAV_POLICY_SCHEDULE table.
   */
  private Map<String, ?> createScheduleParameters(int id, PolicySchedule policySchedule) {
    // Enum values are stored by name so mapRow's valueOf can reverse them. Times are stored as
    // epoch milliseconds, and missing values are bound as explicit nulls.
    Map<String, Object> parameters = Maps.newHashMap();

    parameters.put("policyId", id);
    String scheduleType = null;
    if (policySchedule.getScheduleType() != null) {
      scheduleType = policySchedule.getScheduleType().name();
    }
    parameters.put("scheduleType", scheduleType);
    if (policySchedule.getStartTime() != null) {
      parameters.put("startTime", policySchedule.getStartTime().getMillis());
    } else {
      parameters.put("startTime", null);
    }
    if (policySchedule.getEndTime() != null) {
      parameters.put("endTime", policySchedule.getEndTime().getMillis());
    } else {
      parameters.put("endTime", null);
    }
    parameters.put("repeatInterval", policySchedule.getRepeatInterval());
    if (policySchedule.getRepeatIntervalUnit() != null) {
      parameters.put("repeatIntervalUnit", policySchedule.getRepeatIntervalUnit().name());
    } else {
      parameters.put("repeatIntervalUnit", null);
    }

    return parameters;
  }

  @Override
  public Policy findById(int id) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", id);

      Collection<Policy> matches = namedParamJdbcTemplate.query(FETCH_SINGLE_SQL_BY_ID,
          parameters, createResultSetExtractor());
      // Returns null both when no row has the id and when the row's ui_data cannot be parsed.
      return Iterables.getOnlyElement(matches, null);
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching policy with the id " + id + ".";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public Policy update(Policy policy) {
    // The schedule is not touched here. If no row has the id, the UPDATE changes nothing and the
    // re-read returns null.
    validate(policy);
    try {
      namedParamJdbcTemplate.update(UPDATE_SQL, createParameters(policy));
      return findById(policy.getId());
    } catch (DataAccessException de) {
      String msg = "Error encountered while updating policy with the id " + policy.getId() + ".";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Both statements share one parameter map, so the policy and schedule tables get the same
   * timestamp. The schedule row is written only when the passed policy object carries a schedule.
   */
  void updateLastRun(Policy policy) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", policy.getId());
      parameters.put("lastRunOn", Instant.now().getMillis());

      namedParamJdbcTemplate.update(UPDATE_LAST_RUN_SQL, parameters);
      if (policy.getPolicySchedule() != null) {
        namedParamJdbcTemplate.update(UPDATE_SCHEDULE_LAST_RUN_SQL, parameters);
      }
    } catch (DataAccessException de) {
      String msg = "Error encountered while updating policy with the name " + policy.getName()
          + ".";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * The schedule row is deleted and its job unscheduled before the policy row goes, so no schedule
   * remains for a removed id. An unknown id deletes nothing and throws nothing.
   */
  @Override
  public void delete(int id) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", id);
      //Delete associated policy schedule
      deletePolicySchedule(id);
      namedParamJdbcTemplate.update(DELETE_SQL, parameters);
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting policy with the id " + id;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Throws NullPointerException for a null schedule and IllegalArgumentException for an unknown
   * id. Otherwise any existing schedule is replaced.
   */
  @Override
  public void setSchedule(int id, PolicySchedule policySchedule) {
    Preconditions.checkNotNull(policySchedule);

    Policy policy = findById(id);

    if (policy == null) {
      throw new IllegalArgumentException("Policy not found with id:" + id);
    }

    createPolicySchedule(id, policySchedule);
  }

  /**
   * Does nothing when the policy does not exist or the join found no schedule for it.
   */
  @Override
  public void removeSchedule(int id) {
    Policy policy = findById(id);
    if (policy != null) {
      if (policy.getPolicySchedule() != null) {
        deletePolicySchedule(id);
      }
    }
  }

  /**
   * Unlike mapRow, this maps columns to PolicySchedule properties by name through
   * BeanPropertyRowMapper. It returns null when the policy has no schedule row.
   */
  @Override
  public PolicySchedule getSchedule(int id) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", id);

      Collection<PolicySchedule> matches = namedParamJdbcTemplate.query(FETCH_SCHEDULE_SQL,
              parameters, new BeanPropertyRowMapper(PolicySchedule.class));

      return Iterables.getOnlyElement(matches, null);
    } catch (DataAccessException de) {
      String msg = "Error encountered while getting schedule for policy with the id " + id;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * A null schedule is silently ignored. Any schedule type supplied by the caller is overwritten,
   * because the type is derived from the start time and the repeat interval.
   */
  private void createPolicySchedule(int id, PolicySchedule policySchedule) {
    if (policySchedule != null)  {
      // The scheduler keys the job on the schedule's own policy id.
      policySchedule.setPolicyId(id);
      if (policySchedule.getStartTime() == null) {
        // No start time means immediate run of policy.
        policySchedule.setScheduleType(PolicySchedule.ScheduleType.IMMEDIATE);
      } else if (policySchedule.getRepeatInterval() == 0) {
        // For example, a start time with repeat interval 0 becomes ONCE, and the same start time
        // with interval 15 becomes RECURRING.
        policySchedule.setScheduleType(PolicySchedule.ScheduleType.ONCE);
      } else {
        policySchedule.setScheduleType(PolicySchedule.ScheduleType.RECURRING);
      }
      // Throws IllegalStateException before anything is deleted, written or scheduled.
      validateSchedule(policySchedule);
      // Delete any existing schedules before creating a new schedule for policy
      deletePolicySchedule(id);
      try {
        namedParamJdbcTemplate.update(INSERT_SQL_SCHEDULE, createScheduleParameters(id,
            policySchedule));
        // The scheduler is called only after the row is inserted, so a failed insert leaves the
        // job unscheduled. Only DataAccessException is translated; other exceptions propagate
        // unchanged.
        scheduler.schedulePolicy(policySchedule);
      } catch (DataAccessException de) {
        String msg = "Error encountered while creating the schedule " + " for policy " + id;
        throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
      }
    }
  }

  /**
   * Because the type was just derived from the start time and interval, only these checks can
   * fail: IMMEDIATE or ONCE with an end time, or RECURRING with a negative interval. For example,
   * a start time with interval -5 becomes RECURRING and then fails the check that the interval is
   * greater than 0.
   */
  private void validateSchedule(PolicySchedule policySchedule) {
    if (policySchedule.getScheduleType() == PolicySchedule.ScheduleType.IMMEDIATE) {
      Preconditions.checkState(policySchedule.getStartTime() == null);
      Preconditions.checkState(policySchedule.getEndTime() == null);
    } else {
      Preconditions.checkState(policySchedule.getStartTime() != null);
      if (policySchedule.getScheduleType() == PolicySchedule.ScheduleType.ONCE) {
        Preconditions.checkState(policySchedule.getRepeatInterval() == 0);
        Preconditions.checkState(policySchedule.getEndTime() == null);
      } else {
        Preconditions.checkState(policySchedule.getRepeatInterval() > 0);
      }
    }
  }

  /**
   * Shared by delete, removeSchedule and createPolicySchedule. The job is unscheduled even when no
   * schedule row existed, and a failure in the DELETE skips the unscheduling.
   */
  private void deletePolicySchedule(int id) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", id);
      namedParamJdbcTemplate.update(DELETE_SQL_SCHEDULE, parameters);
      scheduler.unschedulePolicy(id);
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting the policy schedule with id:"
          + id + ".";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
