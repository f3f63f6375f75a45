/*
 * Builds the two upgrade progress tables in an in-memory HSQLDB database and checks how
 * NavServerUtil.getUpgradeProgressInfo reads them. The summary row supplies the finished flag and
 * the entity counts. Step rows come back filtered to the visible ones and sorted by ordinal, with
 * their failure flag and message.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.utils.UpgradeProgressInfo;

import org.junit.Assert;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class NavServerUtilUpgradeProgressTest {

  @Test
  public void testVisibleStepsInOrdinalOrder() {
    DriverManagerDataSource dataSource =
        new DriverManagerDataSource("jdbc:hsqldb:mem:upgradeprogress", "sa", "");
    JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    jdbc.execute("CREATE TABLE NAV_UPGRADE_PROGRESS_INFO (FINISHED INT NOT NULL,"
        + " TOTAL_ENTITIES BIGINT NOT NULL, PROCESSED_ENTITIES BIGINT NOT NULL)");
    jdbc.execute("CREATE TABLE NAV_UPGRADE_PROGRESS_INFO_STEP (ORDINAL INT NOT NULL,"
        + " DESCRIPTION VARCHAR(1024), FINISHED INT, FAILED INT, MESSAGE LONGVARCHAR,"
        + " VISIBLE INT)");
    jdbc.update("INSERT INTO NAV_UPGRADE_PROGRESS_INFO VALUES (0, 10, 4)");
    // Rows go in out of order (7, 5, 3), so the result order can only come from sorting on
    // ORDINAL. The row at 5 has VISIBLE 0 and must be left out.
    jdbc.update("INSERT INTO NAV_UPGRADE_PROGRESS_INFO_STEP VALUES (7, 'Second', 0, 0, NULL, 1)");
    jdbc.update("INSERT INTO NAV_UPGRADE_PROGRESS_INFO_STEP VALUES (5, 'Hidden', 1, 0, NULL, 0)");
    jdbc.update("INSERT INTO NAV_UPGRADE_PROGRESS_INFO_STEP VALUES (3, 'First', 1, 1, 'boom', 1)");

    UpgradeProgressInfo info = NavServerUtil.getUpgradeProgressInfo(dataSource);

    // FINISHED 0 reads as false, and the totals 10 and 4 pass through unchanged.
    Assert.assertFalse(info.isFinished());
    Assert.assertEquals(10, info.getTotalEntities());
    Assert.assertEquals(4, info.getProcessedEntities());
    Assert.assertEquals(2, info.getSteps().size());
    UpgradeProgressInfo.UpgradeProgressInfoStep first = info.getSteps().get(0);
    Assert.assertEquals("First", first.getDescription());
    Assert.assertEquals(1, first.getFailed());
    Assert.assertEquals("boom", first.getMessage());
    Assert.assertEquals("Second", info.getSteps().get(1).getDescription());
  }
}
