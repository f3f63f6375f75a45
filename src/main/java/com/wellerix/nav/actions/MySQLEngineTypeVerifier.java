/*
 * An init action, enabled only on MySQL when skip is not set, that fails the start with
 * IllegalStateException unless tables use InnoDB. It counts the schema version table in the
 * current database to pick the case. When that table exists, every base table must report InnoDB.
 * Otherwise the server's default storage engine must be InnoDB, so that tables created later get
 * it.
 */
package com.wellerix.nav.actions;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * On MySQL, makes sure the server's tables are transactional (InnoDB): the tables of an existing
 * schema (one that has the schema version table), or else the engine new tables will get.
 */
public class MySQLEngineTypeVerifier extends InitAction {
  private static final Logger LOG = LoggerFactory.getLogger(MySQLEngineTypeVerifier.class);
  private static final String INNODB = "InnoDB";

  private final boolean skip;
  private final String schemaVersionTable;

  public MySQLEngineTypeVerifier(InitContext initContext, boolean skip,
      String schemaVersionTable) {
    super(initContext);
    this.skip = skip;
    this.schemaVersionTable = schemaVersionTable;
  }

  @Override
  public boolean isEnabled() {
    return !skip && initContext.getDbConnectionContext().getDbType().isMySQL();
  }

  @Override
  public void init() {
    JdbcTemplate jdbc = new JdbcTemplate(initContext.getDataSource());
    // COUNT(*) always returns one row, so queryForObject does not fail on an empty schema; the
    // name matches regardless of case.
    int existing = jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.TABLES"
        + " WHERE TABLE_SCHEMA = DATABASE() AND UPPER(TABLE_NAME) = UPPER(?)",
        Integer.class, schemaVersionTable);
    if (existing > 0) {
      // TABLE_TYPE leaves views out, and the engine comparison ignores case, so innodb passes too.
      List<String> others = jdbc.queryForList("SELECT TABLE_NAME FROM information_schema.TABLES"
          + " WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE'"
          + " AND UPPER(ENGINE) <> UPPER(?)", String.class, INNODB);
      if (!others.isEmpty()) {
        // Sorting gives the message the same alphabetical order on every run.
        Collections.sort(others);
        throw new IllegalStateException("These tables do not use the " + INNODB
            + " engine: " + others + ". Convert them to " + INNODB + ".");
      }
    } else {
      String engine = jdbc.queryForObject("SELECT @@default_storage_engine", String.class);
      if (!INNODB.equalsIgnoreCase(engine)) {
        throw new IllegalStateException("The default storage engine of the database is "
            + engine + ", it must be " + INNODB + ".");
      }
    }
    LOG.info("MySQL tables use the {} engine.", INNODB);
  }
}
