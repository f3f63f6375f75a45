// Replacement for the maker's dbutil library (outside code): the database types the server
// supports, each with its JDBC driver class, its property value ("mem" selects in-memory HSQL) and
// its DatabaseHandler.
package com.wellerix.enterprise.dbutil;

public enum DbType {
  ORACLE("Oracle", "oracle", "oracle.jdbc.OracleDriver"),
  POSTGRESQL("PostgreSQL", "postgresql", "org.postgresql.Driver"),
  MYSQL("MySQL", "mysql", "com.mysql.cj.jdbc.Driver"),
  HSQL("HSQL", "mem", "org.hsqldb.jdbc.JDBCDriver");

  private final String displayName;
  private final String propertyValue;
  private final String jdbcDriver;

  DbType(String displayName, String propertyValue, String jdbcDriver) {
    this.displayName = displayName;
    this.propertyValue = propertyValue;
    this.jdbcDriver = jdbcDriver;
  }

  /** Maps a navms.db.type value (case ignored) to its type; "mem" is HSQL in memory. */
  public static DbType getDbTypeFromPropertyValue(String value) {
    // An unset navms.db.type means the in-memory database.
    if (value == null) {
      return HSQL;
    }
    for (DbType type : values()) {
      if (type.propertyValue.equalsIgnoreCase(value)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unsupported database type: " + value);
  }

  public DatabaseHandler getDbHandler() {
    return new DatabaseHandler(this);
  }

  public String getJdbcDriver() {
    return jdbcDriver;
  }

  public String getDbPropertiesValue() {
    return propertyValue;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean isHSQL() {
    return this == HSQL;
  }

  public boolean isMySQL() {
    return this == MYSQL;
  }

  public boolean isOracle() {
    return this == ORACLE;
  }

  public boolean isPostgreSQL() {
    return this == POSTGRESQL;
  }
}
