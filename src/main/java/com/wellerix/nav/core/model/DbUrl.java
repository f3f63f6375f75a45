package com.wellerix.nav.core.model;

/**
 * Location of the relational database behind a Hive metastore, as configured for the service.
 */
public class DbUrl {

  private final String dbHost;
  private final String dbName;
  private final String dbPort;
  private final String dbUser;

  public DbUrl(String dbHost, String dbName, String dbPort, String dbUser) {
    this.dbHost = dbHost;
    this.dbName = dbName;
    this.dbPort = dbPort;
    this.dbUser = dbUser;
  }

  public String getDbHost() {
    return dbHost;
  }

  public String getDbName() {
    return dbName;
  }

  public String getDbPort() {
    return dbPort;
  }

  public String getDbUser() {
    return dbUser;
  }
}
