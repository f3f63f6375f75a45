package com.wellerix.enterprise.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.Range;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Schema upgrades from versioned scripts, on an in-memory HSQL database.
 */
public class DbUtilTest {
  private static final String DIR_PROPERTY = "dbutiltest.schema.dir";
  private static final String URL = "jdbc:hsqldb:mem:dbutiltest";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private File scripts;
  private JdbcTemplate jdbc;

  @Before
  public void setUp() throws Exception {
    scripts = folder.newFolder("hsql");
    System.setProperty(DIR_PROPERTY, folder.getRoot().getAbsolutePath());
    jdbc = new JdbcTemplate(new DriverManagerDataSource(URL, "SA", ""));
    jdbc.execute("DROP SCHEMA PUBLIC CASCADE");
  }

  @Test
  public void appliesOnlyNewScriptsInVersionOrder() throws Exception {
    script("2_second.sql", "INSERT INTO T VALUES (2);");
    script("1_first.sql", "CREATE TABLE T (V INT);\nINSERT INTO T VALUES (1);");
    upgrade();
    script("10_third.sql", "INSERT INTO T VALUES (10);");
    upgrade();

    assertEquals(3, jdbc.queryForObject("SELECT COUNT(*) FROM T", Integer.class).intValue());
    List<Integer> versions = jdbc.queryForList(
        "SELECT VERSION FROM NAV_SCHEMA_VERSION ORDER BY VERSION", Integer.class);
    assertEquals("[1, 2, 10]", versions.toString());
  }

  @Test
  public void failedScriptIsNotRecordedAndRunsAgain() throws Exception {
    script("1_first.sql", "CREATE TABLE T (V INT);");
    script("2_bad.sql", "INSERT INTO MISSING VALUES (1);");
    try {
      upgrade();
      fail("the bad script must fail the upgrade");
    } catch (RuntimeException expected) {
      // the script runner's failure
    }
    assertEquals(1, jdbc.queryForObject("SELECT MAX(VERSION) FROM NAV_SCHEMA_VERSION",
        Integer.class).intValue());

    script("2_bad.sql", "INSERT INTO T VALUES (1);");
    upgrade();
    assertEquals(2, jdbc.queryForObject("SELECT MAX(VERSION) FROM NAV_SCHEMA_VERSION",
        Integer.class).intValue());
  }

  private void script(String name, String sql) throws Exception {
    Files.write(new File(scripts, name).toPath(), sql.getBytes(StandardCharsets.UTF_8));
  }

  private void upgrade() throws SQLException {
    DbUtil.upgradeSchema(new DbConnectionContext(DbType.HSQL, URL, "dbutiltest", "SA", "", null,
        null), SchemaVersionInfo.builder().add(Range.atLeast(1), "NAV_SCHEMA_VERSION").build(),
        DIR_PROPERTY);
  }
}
