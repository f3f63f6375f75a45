/*
 * Prepares a test DataSource from NavOptions. For HSQL it returns an embedded database built from
 * the DDL files in the schema directory's hsql folder. For other types it opens one reusable JDBC
 * connection and drops every table and sequence it can list in the target schema. It then runs the
 * schema upgrade from the schema directory. The drop statements are chosen per database type from
 * JDBC metadata and joined into one in-memory script for Spring's ResourceDatabasePopulator.
 */
package com.wellerix.nav.utils;

import com.wellerix.enterprise.ORMProperties;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.dbutil.SchemaVersionInfo;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.util.InMemoryResource;

public class DBUtils {
  private static final Logger LOG = Logger.getLogger(DBUtils.class);

  public static DataSource getDataSource(NavOptions options) throws Exception{
    String databaseType = options.getDatabaseType();
    DbType dbType = DbType.getDbTypeFromPropertyValue(databaseType);
    String schemaPath = options.getDatabaseSchemaDirectory();
    
    ORMProperties ormProperties = getOrmProperties(dbType);
    Map<String ,String> configs = Maps.newHashMap();
    dbType.getDbHandler().setupHibernateConfig(configs, ormProperties);
    
    // HSQL returns here, before any drop logic, so getDropStatements never sees it.
    if (dbType.isHSQL()) {
      return getHsqlDataSource(schemaPath);
    }
    String url = options.getConfiguration().getString("navms.db.url");
    // The last argument is suppressClose: the single connection stays open and close calls on it
    // are ignored. Closing it in initDatabase therefore leaves the returned DataSource usable.
    SingleConnectionDataSource ds = new SingleConnectionDataSource(url, options.getDatabaseUserName(),
      options.getDatabasePassword(), true);
    ds.setDriverClassName(dbType.getJdbcDriver());
    
    initDatabase(options, dbType, schemaPath, url,ds);
    return ds;
  }
  
  private static ORMProperties getOrmProperties(DbType dbType) {
    String input = "navigator.db.type=" + dbType.getDbPropertiesValue();
    InputStream stream = IOUtils.toInputStream(input);
    try {
      return new ORMProperties("navigator", stream);
    } catch (IOException ioe) {
      LOG.error("Unable to create ORMProperties", ioe);
      // assertTrue with false throws AssertionError, so the test fails here. The return below
      // exists only to satisfy the compiler.
      Assert.assertTrue(ioe.getMessage(), false);
      return null;
    }
  }
  
  private static void initDatabase(NavOptions options, DbType dbType, String schemaPath, String jdbcUrl, DataSource ds) throws Exception {
    Connection con = ds.getConnection();
    try {
      ResourceDatabasePopulator rdp = new ResourceDatabasePopulator();
      Resource dropStatements = getDropStatements(options, dbType, con, jdbcUrl);
      // An empty script is skipped. Only PostgreSQL with no tables and no sequences produces one,
      // because the MySQL and Oracle lists always contain a session statement.
      if (dropStatements.contentLength() > 0L) {
        rdp.addScript(dropStatements);
      }
      // Runs the drops on the same connection the metadata was read from, before the schema
      // upgrade.
      rdp.populate(con);
      
      LOG.debug("Schema Directory : " + schemaPath);
      // The upgrade call below receives this property's key, not the path, so the property is set
      // first.
      System.setProperty("navms.db.schema.dir", schemaPath);
      DbConnectionContext dbContext = new DbConnectionContext(dbType, jdbcUrl,
        options.getDatabaseName(), options.getDatabaseUserName(), options.getDatabasePassword(), null, null);
      SchemaVersionInfo schemaVersionInfo = SchemaVersionInfo.builder().add(Range.atLeast(1), "NAV_SCHEMA_VERSION")
        .build();
      
      DbUtil.upgradeSchema(dbContext, schemaVersionInfo, "navms.db.schema.dir");
    } finally {
      DbUtils.closeQuietly(con);
    }
  }
  
  private static DataSource getHsqlDataSource(String schemaPath) {
    String databaseName = "EmbeddedDB";
    EmbeddedDatabaseBuilder builder = new EmbeddedDatabaseBuilder();
    builder.setType(EmbeddedDatabaseType.HSQL);
    if (databaseName != null) {
      builder.setName(databaseName);
    }
    // Scripts come from the hsql subfolder. If it is missing, the embedded database is built with
    // no scripts.
    File schemaDir = new File(schemaPath, "hsql");
    if (schemaDir.exists()) {
      for (File file : NavUtils.getDdlFiles(schemaDir)) {
        // Spring resolves the file: prefix as a filesystem location. Scripts run in the order
        // getDdlFiles returns them.
        builder.addScript("file:////" + file.getAbsolutePath());
      }
    }
    
    return builder.build();
  }
  
  public static Resource getDropStatements(NavOptions options, DbType dbType, Connection con, String jdbcUrl)  
    throws SQLException {
      // Oracle stores unquoted user schema names in upper case, so the user name is uppercased.
      // PostgreSQL passes null, which JDBC metadata treats as no schema filter. Every other type
      // uses the database name taken from the URL.
      String schema = dbType.isOracle() ? options.getDatabaseUserName().toUpperCase() : dbType.isPostgreSQL() ? null : getSchema(jdbcUrl);
      LOG.debug("Schema name: " + schema);
      
      // Tables and sequences are both listed through getTables, each with its own type filter.
      Collection<String> tables = getDbObjects(con, schema, "TABLE");
      Collection<String> sequences = getDbObjects(con, schema, "SEQUENCE");
      Collection<String> dropStatements = null;
      
      if (dbType.isMySQL()) {
        dropStatements = getMySQLDropStatements(tables);
      } else if (dbType.isOracle()) {
        dropStatements = getOracleDropStatements(tables, sequences);
      } else if (dbType.isPostgreSQL()) {
        dropStatements = getPostgresqlDropStatements(tables, sequences);
      } else {
        throw new RuntimeException("Unsupported DbType: " + dbType.getDisplayName());
      }
      // Statements are joined with ';', the populator's default separator.
      return new InMemoryResource(Joiner.on(";").join(dropStatements));
    }
  
  /**
   * Gets the statements to drop tables in MySQL 
   * @param tables table names
   * @return statements to drop tables
   */
  private static Collection<String> getMySQLDropStatements(Collection<String> tables){
    List<String> commands = Lists.newLinkedList();
    for (String table: tables) {
      commands.add("ALTER TABLE " + table + " DISABLE KEYS");
    }
    // Foreign key checks are off while dropping, so tables can go in any order. They are switched
    // back on at the end of the same session.
    commands.add("SET FOREIGN_KEY_CHECKS=0");
    for (String table: tables) {
      commands.add("DROP TABLE IF EXISTS " + table + " CASCADE");
    }
    commands.add("SET FOREIGN_KEY_CHECKS=1");
    return commands;
  }
  
  /**
   * Gets the statements to drop tables in PostgreSQL 
   * @param tables table names
   * @param sequences sequence names
   * @return statements to drop tables
   */
  private static Collection<String> getPostgresqlDropStatements(Collection<String> tables, Collection<String> sequences) {
    List<String> commands = Lists.newLinkedList();
    for (String table: tables) {
      // User triggers are disabled first. CASCADE then also removes objects that depend on each
      // table.
      commands.add("ALTER TABLE " + table + " DISABLE TRIGGER USER");
    }
    
    for (String table: tables) {
      commands.add("DROP TABLE IF EXISTS " + table + " CASCADE");
    }
    
    for (String sequence: sequences) {
      // Sequences go after tables, so any already removed with a table are skipped by IF EXISTS.
      commands.add("DROP SEQUENCE IF EXISTS " + sequence);
    }
    return commands;
  }
  
  /**
   * Get the statements to drop tables in Oracle 
   * @param tables table names
   * @param sequences  sequence names
   * @return statements to drop tables
   */
  private static Collection<String> getOracleDropStatements(Collection<String> tables, Collection<String> sequences) {
    List<String> commands = Lists.newLinkedList();
    commands.add("SET CONSTRAINTS ALL DEFERRED");
    for (String table: tables) {
      // CASCADE CONSTRAINTS drops foreign keys in other tables that reference this one. PURGE
      // bypasses the recycle bin.
      commands.add("DROP TABLE " + table + " CASCADE CONSTRAINTS PURGE");
    }
    for (String sequence: sequences) {
      commands.add("DROP SEQUENCE " + sequence);
    }
    return commands;
  }
  
  private static Collection<String> getDbObjects(Connection con, String schema, String objType) 
    throws SQLException {
      List<String> dbObjects = Lists.newLinkedList();
      DatabaseMetaData dbMetadata = con.getMetaData();
      // A null catalog and a null name pattern apply no filter. The type array limits rows to one
      // object type.
      ResultSet results = dbMetadata.getTables(null, schema, null, new String[] {objType});
      // Column 3 of a getTables result is TABLE_NAME in JDBC.
      final int TABLE_NAME_COLUMN_INDEX = 3;
      try {
        while (results.next()) {
          dbObjects.add(results.getString(TABLE_NAME_COLUMN_INDEX));
        }
      } finally {
        // The result set is closed even if reading a row throws.
        DbUtils.closeQuietly(results);
      }
      return dbObjects;
    }
  
  private static String getSchema(String jdbcUrl) {
    int dbNameIndex = jdbcUrl.lastIndexOf('/') + 1;
    String dbName = jdbcUrl.substring(dbNameIndex);
  
    int queryIndex = dbName.indexOf('?');
    // Drops the query parameters from '?' onward.
    if (queryIndex != -1) {
      dbName = dbName.substring(0, queryIndex);
    }
    return dbName;
  }

}
