// Replacement for the maker's dbutil library (outside code): what is needed to open a JDBC
// connection to the server's database.
package com.wellerix.enterprise.dbutil;

import java.util.Properties;

public class DbConnectionContext {
  private final DbType dbType;
  private final String jdbcUrl;
  private final String dbName;
  private final String user;
  private final String password;
  private final Properties connectionProperties;

  /** schema is not used here (the URL names the database); extra properties go to the driver. */
  public DbConnectionContext(DbType dbType, String jdbcUrl, String dbName, String user,
      String password, String schema, Properties connectionProperties) {
    this.dbType = dbType;
    this.jdbcUrl = jdbcUrl;
    this.dbName = dbName;
    this.user = user;
    this.password = password;
    this.connectionProperties = connectionProperties;
  }

  public DbType getDbType() {
    return dbType;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }

  Properties getConnectionProperties() {
    Properties props = new Properties();
    if (connectionProperties != null) {
      props.putAll(connectionProperties);
    }
    if (user != null) {
      props.setProperty("user", user);
    }
    if (password != null) {
      props.setProperty("password", password);
    }
    return props;
  }
}
