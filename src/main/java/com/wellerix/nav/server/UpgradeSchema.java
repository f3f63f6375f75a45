/*
 * Upgrades the database schema when the configured database type supports schema versions, then
 * binds the InitContext data source into Jetty's JNDI as nav/DataSource. The binding also happens
 * for types that skip the upgrade. Any failure is logged and rethrown as unchecked, so init stops.
 */
package com.wellerix.nav.server;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.nav.actions.InitAction;
import com.wellerix.nav.actions.InitContext;
import com.google.common.base.Throwables;
import com.google.common.collect.Range;

import java.sql.SQLException;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeSchema extends InitAction {

  private static final Logger LOG = LoggerFactory.getLogger(UpgradeSchema.class);
  private static final String SCHEMA_DIR = "navms.db.schema.dir";
  private static final String SCHEMA_VERSION_TABLE = "NAV_SCHEMA_VERSION";

  private final NavOptions config;
  /**
   * Passed to EnvEntry as the scope of the JNDI binding.
   */
  private final Server jetty;

  public UpgradeSchema(InitContext initContext, NavOptions config,
                       Server jetty) {
    super(initContext);
    this.config = config;
    this.jetty = jetty;
  }

  @Override
  public void init() {
    // DbUtil.upgradeSchema receives the property name SCHEMA_DIR rather than the path, so the
    // system property must be set before that call.
    System.setProperty(SCHEMA_DIR, config.getDatabaseSchemaDirectory());
    // Maps every schema version from 1 upward to the NAV_SCHEMA_VERSION table.
    SchemaVersionInfo schemaVersionInfo = SchemaVersionInfo.builder().
            add(Range.atLeast(1), SCHEMA_VERSION_TABLE).
            build();

    try {
      DbType dbType = DbType.getDbTypeFromPropertyValue(
              config.getDatabaseType());
      DatabaseHandler handler = dbType.getDbHandler();
      DbConnectionContext dbConnectionContext = initContext.getDbConnectionContext();
      // Database types without schema version support skip the upgrade entirely.
      if (handler.supportsSchemaVersions()) {
        DbUtil.upgradeSchema(dbConnectionContext, schemaVersionInfo, SCHEMA_DIR);
      }
      // Bind the data source in JNDI as nav/DataSource.
      new EnvEntry(jetty, "nav/DataSource", initContext.getDataSource(), false);
    } catch (SQLException e) {
      LOG.warn("Error in SQL", e);
      // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones such
      // as SQLException in a RuntimeException.
      throw Throwables.propagate(e);
    } catch (Throwable e) {
      LOG.warn("Error occured while initializing data source", e);
      throw Throwables.propagate(e);
    }
  }
}
