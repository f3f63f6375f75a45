/*
 * Builds the database connection details and a DataSource once, while the object is being
 * constructed, from the database settings in NavOptions, and hands both out unchanged through the
 * InitContext getters. The constructor fills dbContext first and then passes it to
 * setupDataSource, so swapping those two calls would hand setupDataSource a null context. A
 * database type of "mem" gets an embedded HSQL database loaded from DDL scripts. Any other type
 * gets a C3P0 connection pool built from the connection context.
 */
package com.wellerix.nav.server;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.actions.InitContext;
import com.wellerix.nav.utils.NavUtils;
import com.google.common.annotations.VisibleForTesting;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.File;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

/**
 * Init context providing the database connection context and data source
 *
 */
public class NavServerInitContext implements InitContext {
  /**
   * Assigned once in the constructor and returned as-is by getDbConnectionContext.
   */
  private DbConnectionContext dbContext;
  private DataSource dataSource;
  private NavOptions config;

  public NavServerInitContext(NavOptions config) throws Exception {
    this.config = config;
    setupDatabaseContext(config);
    setupDataSource(dbContext);
  }

  @VisibleForTesting
  String getJdbcUrl(DatabaseHandler handler, NavOptions config) {
    // An explicit URL in the config wins. A null or empty one falls back to the handler building a
    // URL from the host and database name.
    String jdbcUrl = config.getDatabaseUrl();
    if (StringUtils.isEmpty(jdbcUrl)) {
      jdbcUrl = handler.getJdbcUrl(config.getDatabaseHost(), config.getDatabaseName());
    }

    return jdbcUrl;
  }

  private void setupDatabaseContext(NavOptions config) {
    DbType dbType = DbType.getDbTypeFromPropertyValue(
        config.getDatabaseType());
    DatabaseHandler handler = dbType.getDbHandler();
    String jdbcUrl = getJdbcUrl(handler, config);
    // The two trailing nulls are passed through unchanged to DbConnectionContext.
    this.dbContext = new DbConnectionContext(
        dbType,
        jdbcUrl,
        config.getDatabaseName(),
        config.getDatabaseUserName(),
        config.getDatabasePassword(),
        null,
        null);
  }

  @VisibleForTesting
  void setupDataSource(DbConnectionContext dbConnectionContext) throws Exception {
    // The raw config value is compared without regard to case, so "MEM" also selects the embedded
    // database. A null type is not equal, so it falls through to the pool.
    if ("mem".equalsIgnoreCase(config.getDatabaseType())) {
      EmbeddedDatabaseBuilder builder = new EmbeddedDatabaseBuilder();
      builder.setType(EmbeddedDatabaseType.HSQL);

      // The embedded database is populated with the DDL files from the hsql schema directory.
      String schemaPath = config.getDatabaseSchemaDirectory();
      File schemaDir = new File(schemaPath, "hsql");
      // If the hsql schema directory is missing, no scripts are added and the embedded database
      // starts empty.
      if (schemaDir.exists()) {
        for (File file : NavUtils.getDdlFiles(schemaDir)) {
          // The absolute path is given a file-URL prefix so the builder loads the script from the
          // file system.
          builder.addScript("file:////" + file.getAbsolutePath());
        }
      }
      dataSource = builder.build();
    } else { // use regular C3P0 connection pool
      ComboPooledDataSource ds = new ComboPooledDataSource();
      ds.setJdbcUrl(dbConnectionContext.getJdbcUrl());
      ds.setDriverClass(dbConnectionContext.getDbType().getJdbcDriver());
      ds.setUser(dbConnectionContext.getUser());
      ds.setPassword(dbConnectionContext.getPassword());
      // The pool opens 2 connections at startup, keeps a minimum of 5 and grows to at most 50.
      ds.setInitialPoolSize(2);
      ds.setMinPoolSize(5);
      ds.setMaxPoolSize(50);
      ds.setIdleConnectionTestPeriod(300); // 300 seconds to test idle connections
      dataSource = ds;
    }
  }

  @Override
  public DbConnectionContext getDbConnectionContext() {
    return dbContext;
  }

  @Override
  public DataSource getDataSource() {
    return dataSource;
  }
}
