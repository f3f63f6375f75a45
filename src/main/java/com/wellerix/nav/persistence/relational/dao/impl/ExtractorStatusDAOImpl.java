/*
 * Keeps one row per extractor service in NAV_EXTRACTOR_STATUS, holding whether that service is
 * enabled for its next extraction. Single-service reads and writes bind the service name through
 * small immutable parameter maps. The bulk enable and delete statements have no placeholders, so
 * they are run with an empty map. Rows are mapped onto ExtractorStatus beans by column-to-property
 * name matching. Database failures are rethrown through PersistUtils.handleDataAccessException,
 * except that a missing row in the single-service lookup becomes an absent Optional. Updates only
 * change existing rows, so a service must be added before updating it has any effect.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.extractors.model.ExtractorStatus;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.ExtractorStatusDAO;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Implementation of the {@link ExtractorStatusDAO} for performing operations on
 * the {@link ExtractorStatus} object.
 */
public class ExtractorStatusDAOImpl implements ExtractorStatusDAO {

  private static final Logger LOG =
      LoggerFactory.getLogger(ExtractorStatusDAOImpl.class);

  private static final String INSERT_SQL = "INSERT INTO NAV_EXTRACTOR_STATUS (SERVICE_NAME, ENABLED_FOR_NEXT_EXTRACTION) VALUES (:serviceName, :enabledForNextExtraction)";

  /**
   * Matches on SERVICE_NAME only and never inserts, so a service without a row is silently left
   * unchanged.
   */
  private static final String UPDATE_SQL = "Update NAV_EXTRACTOR_STATUS set ENABLED_FOR_NEXT_EXTRACTION = :enabledForNextExtraction WHERE SERVICE_NAME = :serviceName";

  private static final String DELETE_ALL_SQL = "DELETE FROM NAV_EXTRACTOR_STATUS";

  private static final String SELECT_SQL_SINGLE_EXTRACTOR_STATUS = "SELECT * from NAV_EXTRACTOR_STATUS WHERE SERVICE_NAME = :serviceName";
  private static final String SELECT_SQL_ALL_EXTRACTOR_STATUS = "SELECT * FROM NAV_EXTRACTOR_STATUS";
  /**
   * Has no WHERE clause, so it sets the flag on every row at once.
   */
  private static final String ENABLE_ALL_SQL = "Update NAV_EXTRACTOR_STATUS set ENABLED_FOR_NEXT_EXTRACTION = 'true'";

  /**
   * Created in the constructor from the supplied data source; every method uses it.
   */
  private NamedParameterJdbcTemplate jdbcTemplate;

  public ExtractorStatusDAOImpl(DataSource dataSource) {
    jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  @Override
  public List<ExtractorStatus> getExtractorStatus() {
    try {
      // No placeholders in the SQL, so the bean parameter source binds nothing; an empty table
      // gives an empty list.
      return jdbcTemplate.query(SELECT_SQL_ALL_EXTRACTOR_STATUS,
          new BeanPropertySqlParameterSource(ExtractorStatus.class),
          new BeanPropertyRowMapper(ExtractorStatus.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching extractor statuses from the database. ";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public void updateExtractorStatusInDb(final ExtractorStatus extractorStatus) {
    try {
      // ImmutableMap's builder rejects null values, so a null service name throws
      // NullPointerException before the update runs, and that is not caught below.
      final Map<String, Object> params = ImmutableMap.<String, Object>builder()
          .put("serviceName", extractorStatus.getServiceName())
          .put("enabledForNextExtraction", extractorStatus.isEnabledForNextExtraction())
          .build();
      // The affected-row count is ignored, so updating a service that has no row neither fails nor
      // inserts.
      jdbcTemplate.update(UPDATE_SQL, params);
    } catch (DataAccessException de) {
      String msg = "Error encountered while updating extractor status for the extractor" +
          extractorStatus.getServiceName();
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  public void enableAllExtractorStatusInDb() {
    try {
      // The statement takes no parameters, hence the empty map.
      jdbcTemplate.update(ENABLE_ALL_SQL, Collections.emptyMap());
    } catch (DataAccessException de) {
      String msg = "Error encountered while enabling all  extractor status";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public void addExtractorStatusInDb(final ExtractorStatus extractorStatus) {
    try {
      // Same null rule as in the update; the order of the puts is irrelevant because binding is by
      // name.
      final Map<String, Object> params = ImmutableMap.<String, Object>builder()
          .put("enabledForNextExtraction", extractorStatus.isEnabledForNextExtraction())
          .put("serviceName", extractorStatus.getServiceName())
          .build();
      // This creates the row that later calls to updateExtractorStatusInDb and the single-service
      // lookup depend on.
      jdbcTemplate.update(INSERT_SQL, params);
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving the status for " + extractorStatus.getServiceName();
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  @VisibleForTesting
  public void deleteAllExtractorStatusFromDb() {
    try {
      // Removes every row, so later updates affect nothing until services are added again.
      jdbcTemplate.update(DELETE_ALL_SQL, Collections.emptyMap());
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting the extractor status for the extractor";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  @VisibleForTesting
  public Optional<ExtractorStatus> getExtractorStatus(String serviceName) {
    // Built before the try block, so a null service name throws NullPointerException from the
    // builder instead of reaching the handlers.
    final Map<String, Object> params = ImmutableMap.<String, Object>builder()
        .put("serviceName", serviceName)
        .build();

    try {
      // queryForObject needs exactly one row; zero rows raise EmptyResultDataAccessException,
      // caught first and turned into absent, while more than one row raises a size exception that
      // the general DataAccessException catch handles. The narrower catch must come first because
      // it is a subclass.
      return Optional.of((ExtractorStatus) jdbcTemplate.queryForObject(SELECT_SQL_SINGLE_EXTRACTOR_STATUS, params,
          new BeanPropertyRowMapper(ExtractorStatus.class)));
    } catch (EmptyResultDataAccessException e) {
      LOG.info("No Extractor Status's present", e);
      return Optional.absent();
    } catch (DataAccessException de) {
      String msg = "Error encountered while getting extractor status for the extractor" +
          serviceName;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
