/*
 * An init action that only logs. It logs the JVM and OS system properties, then the configured
 * database type, JDBC URL and user. Last come the product and driver names and versions, read from
 * a live connection's metadata. A SQLException from that connection is logged as a warning and not
 * thrown, so this step by itself does not stop the start.
 */
package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbConnectionContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the Java runtime and the database the server starts with.
 */
public class LogEnvironmentValues extends InitAction {
  private static final Logger LOG = LoggerFactory.getLogger(LogEnvironmentValues.class);

  public LogEnvironmentValues(InitContext initContext) {
    super(initContext);
  }

  @Override
  public void init() {
    LOG.info("Java: {} {} ({}), OS: {} {}", System.getProperty("java.vendor"),
        System.getProperty("java.version"), System.getProperty("java.home"),
        System.getProperty("os.name"), System.getProperty("os.version"));
    DbConnectionContext db = initContext.getDbConnectionContext();
    LOG.info("Database type: {}, JDBC URL: {}, user: {}", db.getDbType().getDisplayName(),
        db.getJdbcUrl(), db.getUser());
    // try-with-resources hands the connection back even when reading the metadata fails.
    try (Connection con = initContext.getDataSource().getConnection()) {
      DatabaseMetaData md = con.getMetaData();
      LOG.info("Database: {} {}, driver: {} {}", md.getDatabaseProductName(),
          md.getDatabaseProductVersion(), md.getDriverName(), md.getDriverVersion());
    } catch (SQLException e) {
      // Only logging: the following actions report a database that cannot be reached.
      LOG.warn("Could not read the database metadata.", e);
    }
  }
}
