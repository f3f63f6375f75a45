// Replacement for the maker's dbutil library (outside code): per-dialect JDBC URLs, paging
// clauses and Hibernate settings for one DbType.
package com.wellerix.enterprise.dbutil;

import com.wellerix.enterprise.ORMProperties;

import java.util.Map;

public class DatabaseHandler {
  private final DbType dbType;

  DatabaseHandler(DbType dbType) {
    this.dbType = dbType;
  }

  /** host may carry a port ("db1:3306"); for HSQL the name is an in-memory database. */
  public String getJdbcUrl(String host, String dbName) {
    switch (dbType) {
      case MYSQL:
        return "jdbc:mysql://" + host + "/" + dbName + "?useUnicode=true&characterEncoding=UTF-8";
      case POSTGRESQL:
        return "jdbc:postgresql://" + host + "/" + dbName;
      case ORACLE:
        return "jdbc:oracle:thin:@" + host + "/" + dbName;
      default:
        return "jdbc:hsqldb:mem:" + dbName;
    }
  }

  /** The in-memory database is built from the hsql DDL at each start, so it keeps no versions. */
  public boolean supportsSchemaVersions() {
    return !dbType.isHSQL();
  }

  public String addOffsetLimitClause(String sql, int offset, int limit) {
    if (dbType.isOracle()) {
      return sql + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
    }
    return sql + " LIMIT " + limit + " OFFSET " + offset;
  }

  /**
   * Puts the dialect and driver for this type into the Hibernate settings, then every
   * "hibernate.*" setting of the ORM properties, which override them.
   */
  public void setupHibernateConfig(Map<String, String> config, ORMProperties ormProperties) {
    config.put("hibernate.dialect", getDialect());
    config.put("hibernate.connection.driver_class", dbType.getJdbcDriver());
    for (String key : ormProperties.getProperties().stringPropertyNames()) {
      if (key.startsWith("hibernate.")) {
        config.put(key, ormProperties.getProperties().getProperty(key));
      }
    }
  }

  private String getDialect() {
    switch (dbType) {
      case MYSQL:
        return "org.hibernate.dialect.MySQL5InnoDBDialect";
      case POSTGRESQL:
        return "org.hibernate.dialect.PostgreSQL82Dialect";
      case ORACLE:
        return "org.hibernate.dialect.Oracle10gDialect";
      default:
        return "org.hibernate.dialect.HSQLDialect";
    }
  }
}
