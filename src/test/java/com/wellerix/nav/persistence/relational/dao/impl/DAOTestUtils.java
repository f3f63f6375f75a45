/*
 * Clears the custom-model tables between DAO tests by deleting every row from the six `NAV_CUST_*`
 * tables through the data source it is given.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import java.util.Collections;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Utils shared between DAO tests.
 */
public class DAOTestUtils {
  /**
   * Runs six unconditional DELETE statements in the order written. The empty parameter map is
   * passed because the statements have no named parameters. `SearchFacetsDAOTest` calls this after
   * each test to remove the namespace and property that its setup created.
   */
  public static void resetDataSource(DataSource dataSource) {
    NamedParameterJdbcTemplate namedParamJdbcTemplate =
        new NamedParameterJdbcTemplate(dataSource);

    namedParamJdbcTemplate.update("DELETE FROM NAV_CUST_ENUMS",
        Collections.<String, Object>emptyMap());
    namedParamJdbcTemplate.update("DELETE FROM NAV_CUST_PROPERTIES",
        Collections.<String, Object>emptyMap());
    namedParamJdbcTemplate.update("DELETE FROM NAV_CUST_CLASSES",
        Collections.<String, Object>emptyMap());
    namedParamJdbcTemplate.update("DELETE FROM NAV_CUST_NAMESPACES",
        Collections.<String, Object>emptyMap());
    namedParamJdbcTemplate.update("DELETE FROM NAV_CUST_PACKAGES",
        Collections.<String, Object>emptyMap());
    namedParamJdbcTemplate.update("DELETE FROM NAV_CUST_PROP_CLASS_MAP",
        Collections.<String, Object>emptyMap());
  }
}
