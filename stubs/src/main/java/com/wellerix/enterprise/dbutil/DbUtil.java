// Replacement for the maker's dbutil library (outside code): brings a database schema up to
// date from the versioned SQL scripts "<version>_<name>.sql" in the folder of the database type
// (mysql/, postgresql/, oracle/) under the schema dir, run with Spring's script runner. Each
// applied script is recorded in the version table of its version range.
package com.wellerix.enterprise.dbutil;

import com.google.common.collect.Range;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.jdbc.datasource.init.ScriptUtils;

public class DbUtil {
  private static final Logger LOG = LoggerFactory.getLogger(DbUtil.class);
  private static final Pattern SCRIPT_NAME = Pattern.compile("(\\d+)_.*\\.sql");

  /**
   * @param schemaDirProperty name of the system property holding the schema dir
   */
  public static void upgradeSchema(DbConnectionContext context, SchemaVersionInfo versionInfo,
      String schemaDirProperty) throws SQLException {
    String schemaDir = System.getProperty(schemaDirProperty);
    if (schemaDir == null) {
      throw new IllegalStateException("System property " + schemaDirProperty + " is not set.");
    }
    File scriptDir = new File(schemaDir, context.getDbType().name().toLowerCase());
    TreeMap<Integer, File> scripts = getScripts(scriptDir);
    try (Connection con = DriverManager.getConnection(context.getJdbcUrl(),
        context.getConnectionProperties())) {
      for (Map.Entry<Range<Integer>, String> entry : versionInfo.getVersionTables().entrySet()) {
        String table = entry.getValue();
        int current = getCurrentVersion(con, table);
        for (Map.Entry<Integer, File> script : scripts.tailMap(current, false).entrySet()) {
          if (entry.getKey().contains(script.getKey())) {
            apply(con, table, script.getKey(), script.getValue());
          }
        }
      }
    }
  }

  private static TreeMap<Integer, File> getScripts(File scriptDir) {
    File[] files = scriptDir.listFiles();
    if (files == null) {
      throw new IllegalStateException("No schema scripts folder " + scriptDir.getAbsolutePath());
    }
    TreeMap<Integer, File> scripts = new TreeMap<>();
    for (File file : files) {
      Matcher m = SCRIPT_NAME.matcher(file.getName());
      if (m.matches() && scripts.put(Integer.valueOf(m.group(1)), file) != null) {
        throw new IllegalStateException("Two schema scripts of version " + m.group(1));
      }
    }
    return scripts;
  }

  /** The highest recorded version, 0 for a new database (the version table is created then). */
  private static int getCurrentVersion(Connection con, String table) throws SQLException {
    con.setAutoCommit(true);
    try (Statement st = con.createStatement();
         ResultSet rs = st.executeQuery("SELECT MAX(VERSION) FROM " + table)) {
      rs.next();
      return rs.getInt(1);
    } catch (SQLException e) {
      LOG.info("Creating schema version table {}", table);
      try (Statement st = con.createStatement()) {
        st.executeUpdate("CREATE TABLE " + table + " (VERSION INT NOT NULL PRIMARY KEY,"
            + " SCRIPT VARCHAR(255) NOT NULL, APPLIED_ON BIGINT NOT NULL)");
      }
      return 0;
    }
  }

  private static void apply(Connection con, String table, int version, File script)
      throws SQLException {
    LOG.info("Applying schema script {}", script.getAbsolutePath());
    con.setAutoCommit(false);
    try {
      ScriptUtils.executeSqlScript(con, new EncodedResource(new FileSystemResource(script), "UTF-8"));
      try (PreparedStatement ps = con.prepareStatement(
          "INSERT INTO " + table + " (VERSION, SCRIPT, APPLIED_ON) VALUES (?, ?, ?)")) {
        ps.setInt(1, version);
        ps.setString(2, script.getName());
        ps.setLong(3, System.currentTimeMillis());
        ps.executeUpdate();
      }
      con.commit();
    } catch (SQLException | RuntimeException e) {
      con.rollback();
      throw e;
    } finally {
      con.setAutoCommit(true);
    }
  }
}
