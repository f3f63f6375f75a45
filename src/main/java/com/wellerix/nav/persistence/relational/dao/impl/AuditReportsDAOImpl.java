/*
 * Stores saved audit reports in the NAV_AUDIT_REPORTS table, keyed by report name, through one
 * named-parameter JDBC template built from the injected data source. Reads map each row onto an
 * AuditReport bean by matching column names to bean properties. Writes bind values from a
 * hand-built map whose keys must match the :placeholders in the SQL constants. Every method
 * catches Spring's DataAccessException and throws whatever PersistUtils.handleDataAccessException
 * returns, with a message naming the operation and, where known, the report.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.audit.model.AuditReport;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.AuditReportsDAO;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class AuditReportsDAOImpl implements AuditReportsDAO {
  private static final Logger LOG = LoggerFactory.getLogger(
      AuditReportsDAOImpl.class.getName());
  /**
   * Created once in the constructor; every query and update in this class goes through it.
   */
  private NamedParameterJdbcTemplate namedParamJdbcTemplate;

  private static final String FETCH_ALL_SQL = "SELECT * FROM NAV_AUDIT_REPORTS";
  /**
   * Built from FETCH_ALL_SQL so both reads return the same columns, giving "SELECT * FROM
   * NAV_AUDIT_REPORTS WHERE NAME=:name".
   */
  private static final String FETCH_SINGLE_SQL = FETCH_ALL_SQL + " WHERE NAME=:name";
  private static final String INSERT_SQL =
      "INSERT INTO NAV_AUDIT_REPORTS (NAME, QUERY, CREATED_BY, CREATED_ON, "
      + "UPDATED_BY, UPDATED_ON, TIME_RANGE, CUSTOM_RANGE) VALUES "
      + "(:name, :query, :createdBy, :createdOn, :updatedBy, :updatedOn, "
      + ":timeRange, :customRange)";
  /**
   * The row is found by :oldReportName while NAME is set to :name, so one statement can rename a
   * report; CREATED_BY and CREATED_ON are not in the SET clause, so they keep their inserted
   * values.
   */
  private static final String UPDATE_SQL =
      "UPDATE NAV_AUDIT_REPORTS SET NAME = :name, QUERY = :query, "
      + "UPDATED_BY = :updatedBy, UPDATED_ON = :updatedOn, TIME_RANGE = "
      + ":timeRange, CUSTOM_RANGE = :customRange WHERE NAME = :oldReportName";
  private static final String DELETE_SQL =
      "DELETE FROM NAV_AUDIT_REPORTS WHERE NAME = :name";

  @Autowired
  public AuditReportsDAOImpl(DataSource dataSource) {
    namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  @Override
  public Collection<AuditReport> getReports() {
    try {
      // The SQL has no placeholders, so the bean parameter source binds nothing; an empty table
      // yields an empty collection.
      return namedParamJdbcTemplate.query(FETCH_ALL_SQL,
          new BeanPropertySqlParameterSource(AuditReport.class),
          new BeanPropertyRowMapper(AuditReport.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching reports. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public AuditReport getReport(String name) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("name", name);
      // A list query is used instead of a single-row query, so zero matching rows give an empty
      // collection rather than an exception.
      Collection<AuditReport> matches = namedParamJdbcTemplate.query(
          FETCH_SINGLE_SQL, parameters, new BeanPropertyRowMapper(
          AuditReport.class));
      //return the first match
      for (AuditReport match : matches) {
        // Returns the first row only; the SQL has no ORDER BY, so if several rows share a name,
        // which one comes back depends on the database.
        return match;
      }
      // An unknown name yields null, not an exception.
      return null;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching report:" + name;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public void createReport(AuditReport report) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("name", report.getName());
      parameters.put("query", report.getQuery());
      parameters.put("updatedBy", report.getUpdatedBy());
      parameters.put("updatedOn", report.getUpdatedOn());
      // The time range is stored as the text returned by name(); a null time range throws
      // NullPointerException here, before any SQL runs, and the DataAccessException handler does
      // not catch it.
      parameters.put("timeRange", report.getTimeRange().name());
      parameters.put("customRange", report.getCustomRange());
      parameters.put("createdBy", report.getCreatedBy());
      parameters.put("createdOn", report.getCreatedOn());
      // The map must supply all eight placeholders in INSERT_SQL; a missing key makes the template
      // throw, and that is routed through the handler below.
      namedParamJdbcTemplate.update(INSERT_SQL, parameters);
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving report:" + report.getName();
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public void updateReport(String oldReportName, AuditReport report) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("name", report.getName());
      parameters.put("query", report.getQuery());
      parameters.put("updatedBy", report.getUpdatedBy());
      parameters.put("updatedOn", report.getUpdatedOn());
      parameters.put("timeRange", report.getTimeRange().name());
      parameters.put("customRange", report.getCustomRange());
      // If no row has oldReportName, the update affects zero rows; the count is ignored, so the
      // method returns normally.
      parameters.put("oldReportName", oldReportName);
      namedParamJdbcTemplate.update(UPDATE_SQL, parameters);
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving the report:" + report.getName();
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public void deleteReport(String name) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("name", name);
      // Deleting a name that has no row removes nothing and raises no error.
      namedParamJdbcTemplate.update(DELETE_SQL, parameters);
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting the report:" + name;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
