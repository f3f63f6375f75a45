/*
 * An init action that reads the database's character set and fails the start with
 * IllegalStateException when it is not UTF-8. It runs unless skip is set or the database is HSQL.
 * MySQL, PostgreSQL and any other type are each asked in their own way, and the name found is
 * passed to isUtf8.
 */
package com.wellerix.nav.actions;

import com.wellerix.enterprise.dbutil.DbType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Makes sure the database stores text as UTF-8. On MySQL an existing schema (one that has the
 * schema version table) is judged by the collation of that table, a new one by the database's
 * default character set.
 */
public class CharacterSetEncodingVerifier extends InitAction {
  private static final Logger LOG = LoggerFactory.getLogger(CharacterSetEncodingVerifier.class);

  private final boolean skip;
  private final String schemaVersionTable;

  public CharacterSetEncodingVerifier(InitContext initContext, boolean skip,
      String schemaVersionTable) {
    super(initContext);
    this.skip = skip;
    this.schemaVersionTable = schemaVersionTable;
  }

  @Override
  public boolean isEnabled() {
    return !skip && !initContext.getDbConnectionContext().getDbType().isHSQL();
  }

  @Override
  public void init() {
    DbType dbType = initContext.getDbConnectionContext().getDbType();
    JdbcTemplate jdbc = new JdbcTemplate(initContext.getDataSource());
    String charset;
    if (dbType.isMySQL()) {
      // UPPER on both sides makes the table name match whatever its case; an empty list means the
      // schema is new.
      List<String> collation = jdbc.queryForList("SELECT TABLE_COLLATION FROM"
          + " information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE()"
          + " AND UPPER(TABLE_NAME) = UPPER(?)", String.class, schemaVersionTable);
      // A collation name begins with its character set, up to the first underscore:
      // utf8mb4_general_ci gives utf8mb4, which isUtf8 accepts.
      charset = collation.isEmpty()
          ? jdbc.queryForObject("SELECT @@character_set_database", String.class)
          : collation.get(0).split("_")[0];
    } else if (dbType.isPostgreSQL()) {
      charset = jdbc.queryForObject("SELECT pg_encoding_to_char(encoding) FROM pg_database"
          + " WHERE datname = current_database()", String.class);
    } else {
      charset = jdbc.queryForObject("SELECT VALUE FROM NLS_DATABASE_PARAMETERS"
          + " WHERE PARAMETER = 'NLS_CHARACTERSET'", String.class);
    }
    if (!isUtf8(charset)) {
      throw new IllegalStateException("The " + dbType.getDisplayName()
          + " database uses the character set " + charset + ", it must use UTF-8.");
    }
    LOG.info("The database character set is {}.", charset);
  }

  private static boolean isUtf8(String charset) {
    // A null charset fails both tests, so init throws. Lowercasing lets UTF8 and utf8mb3 match the
    // prefix and lets AL32UTF8 match exactly.
    String cs = charset == null ? "" : charset.toLowerCase();
    return cs.startsWith("utf8") || cs.equals("al32utf8");
  }
}
