/*
 * Checks that the upgrade ordinal DAO stores and reads back one pair of current and old ordinals.
 * The DAO is built on a NamedParameterJdbcTemplate rather than a DataSource. cleanup writes 0 and
 * 0 after every test, so the read test sees zeros regardless of test order.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.persistence.relational.dao.UpgradeOrdinalDAO;
import com.wellerix.nav.upgrade.UpgradeOrdinal;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/*
 * Tests UpgradeOrdinalDAO.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class TestUpgradeOrdinalDAO {
  @Inject DataSource dataSource;
  private UpgradeOrdinalDAO upgadeOrdinalDAO;

  @Before
  public void setup() {
    NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
    upgadeOrdinalDAO = new UpgradeOrdinalDAOImpl(jdbcTemplate);
  }

  @After
  public void cleanup() {
    UpgradeOrdinal upgradeOrdinal = new UpgradeOrdinal();
    upgradeOrdinal.setOldOrdinal(0);
    upgradeOrdinal.setOrdinal(0);
    // This reset undoes the 10 and 20 saved by the save test; without it, testGetUpgradeOrdinal
    // would depend on test order.
    upgadeOrdinalDAO.saveUpgradeOrdinal(upgradeOrdinal);
  }

  @Test
  public void testGetUpgradeOrdinal() {
    UpgradeOrdinal upgradeOrdinal = upgadeOrdinalDAO.getUpgradeOrdinal();
    assertEquals(0, upgradeOrdinal.getOrdinal());
    assertEquals(0, upgradeOrdinal.getOldOrdinal());
  }

  @Test
  public void testSaveIdentitySequence() {
    UpgradeOrdinal upgradeOrdinal = new UpgradeOrdinal();
    upgradeOrdinal.setOldOrdinal(10);
    upgradeOrdinal.setOrdinal(20);
    // Save, then read back: old ordinal 10 and ordinal 20 must come back unchanged.
    upgadeOrdinalDAO.saveUpgradeOrdinal(upgradeOrdinal);
    upgradeOrdinal = upgadeOrdinalDAO.getUpgradeOrdinal();
    assertEquals(10, upgradeOrdinal.getOldOrdinal());
    assertEquals(20, upgradeOrdinal.getOrdinal());
  }
}
