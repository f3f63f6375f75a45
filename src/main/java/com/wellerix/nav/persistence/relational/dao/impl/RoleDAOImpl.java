/*
 * Reads roles from NAV_ROLES, mapping columns to Role bean properties by name: all of them ordered
 * by ID, or one looked up by ID or by name. A lookup that finds no row returns null. Any other
 * DataAccessException is passed to PersistUtils.handleDataAccessException with a message naming
 * the key, and the result is thrown.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class RoleDAOImpl implements RoleDAO {

  private static final Logger LOG =
      LoggerFactory.getLogger(RoleDAOImpl.class.getName());
  private NamedParameterJdbcTemplate namedParamJdbcTemplate;

  public RoleDAOImpl(DataSource dataSource) {
    namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
  }

  @Override
  public Collection<Role> getRoles() {
    try {
      // Ordering by ID gives callers a stable order across calls.
      return namedParamJdbcTemplate.query("SELECT * FROM NAV_ROLES ORDER BY ID",
          new BeanPropertySqlParameterSource(Role.class),
          (RowMapper) new BeanPropertyRowMapper(Role.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the roles.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public Role getRole(long roleId) {
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("id", roleId);
    String GET_BY_ID_SQL = "SELECT * FROM NAV_ROLES WHERE ID = :id";

    try {
      // queryForObject requires exactly one row. Zero rows raise EmptyResultDataAccessException,
      // and more than one row raise a different DataAccessException subclass that reaches the
      // second handler.
      return (Role)namedParamJdbcTemplate.queryForObject(GET_BY_ID_SQL,
          parameters, (RowMapper) new BeanPropertyRowMapper(Role.class));
    } catch (EmptyResultDataAccessException e) {
      // When no result is found, return null
      return null;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the role with the id:"+roleId;
      throw PersistUtils.handleDataAccessException(msg, "", de,
          LOG);
    }
  }

  @Override
  public Role getRole(String roleName) {
    // A null name fails with NullPointerException before any query is built.
    Preconditions.checkNotNull(roleName);
    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("name", roleName);
    String GET_BY_ID_SQL = "SELECT * FROM NAV_ROLES WHERE NAME = :name";

    try {
      // Two roles with the same name make this lookup fail through the error handler instead of
      // returning either role.
      return (Role)namedParamJdbcTemplate.queryForObject(GET_BY_ID_SQL,
          parameters, (RowMapper) new BeanPropertyRowMapper(Role.class));
    } catch (EmptyResultDataAccessException e) {
      // When no result is found, return null
      return null;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the role with the name:"+roleName;
      throw PersistUtils.handleDataAccessException(msg, "", de,
          LOG);
    }
  }
}
