/*
 * Reads and writes the single row of NAV_IDENTITY that holds the element and relation identity
 * counters, mapping its columns to an IdentitySequence bean. Any DataAccessException is passed to
 * PersistUtils.handleDataAccessException together with a message, and the result is thrown.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class IdentitySequenceDAOImpl implements
    IdentitySequenceDAO {

  private static final Logger LOG = LoggerFactory.getLogger(IdentitySequenceDAOImpl.class.getName());

  /**
   * Either built from a DataSource or supplied ready-made by the caller; both methods run all
   * their SQL through it.
   */
  private NamedParameterJdbcTemplate jdbcTemplate;

  public IdentitySequenceDAOImpl(DataSource dataSource) {
    this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  public IdentitySequenceDAOImpl(NamedParameterJdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public IdentitySequence getIdentitySequence() {
    try {
      // BeanPropertyRowMapper fills IdentitySequence by matching column names to bean property
      // names, so renaming a column or property breaks the mapping.
      List<IdentitySequence> identitySequence = jdbcTemplate.query(
          "SELECT * FROM NAV_IDENTITY",
          new BeanPropertySqlParameterSource(IdentitySequence.class),
          (RowMapper) new BeanPropertyRowMapper(IdentitySequence.class));
      // Expects exactly one row; Guava throws NoSuchElementException for an empty table and
      // IllegalArgumentException for more than one row, and neither is caught by the
      // DataAccessException handler below.
      return Iterables.getOnlyElement(identitySequence);
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the the identity sequence";
      throw PersistUtils.handleDataAccessException(
          msg, "", de, LOG);
    }
  }

  @Override
  public void saveIdentitySequence(IdentitySequence sequence) {
    try {
      // ImmutableMap rejects null values, so a null from either getter fails here with
      // NullPointerException before any SQL runs.
      Map<String, Object> params = ImmutableMap.<String, Object>builder()
          .put("elementIdentity", sequence.getElementIdentity())
          .put("relationIdentity", sequence.getRelationIdentity()).build();
      // The UPDATE has no WHERE clause, so it rewrites every row. On an empty table it changes
      // nothing and reports no error, because the returned row count is ignored.
      jdbcTemplate.update(
          "Update NAV_IDENTITY set ELEMENT_IDENTITY = :elementIdentity, " +
          "RELATION_IDENTITY = :relationIdentity", params);
    } catch (DataAccessException de) {
      String msg = "Error encountered while saving the the identity sequence.";
      throw PersistUtils.handleDataAccessException(
          msg, "", de, LOG);
    }
  }
}
