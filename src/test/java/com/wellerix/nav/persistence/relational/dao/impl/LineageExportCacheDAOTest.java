/*
 * Tests the lineage export cache DAO from the Spring test context. It keeps a set of entity ids,
 * and `addEntityIds` returns those of the given ids that were already stored. `setUp()` seeds ids
 * 1 and 2 before each test, and `tearDown()` clears the cache afterwards. Each test therefore
 * starts with exactly those two ids cached.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.persistence.relational.dao.LineageExportCacheDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.util.Collection;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class LineageExportCacheDAOTest  {
  @Inject
  DataSource dataSource;

  @Inject
  NavOptions navOptions;

  @Inject
  private LineageExportCacheDAO lineageExportDAO;

  private long firstEntityId = 1L;
  private long secondEntityId = 2L;
  private long thirdEntityId = 3L;
  private long fourthEntityId = 4L;
  private long fifthEntityId = 5L;

  @Before
  public void setUp() throws SQLException {
    // Seeds ids 1 and 2; both tests depend on these being present at start.
    lineageExportDAO.addEntityIds(Sets.newHashSet(firstEntityId, secondEntityId));
  }

  @After
  public void tearDown() throws SQLException {
    lineageExportDAO.clearEntityIds();
  }

  @Test
  public void testAddNewEntityIds() {
    // Both ids were seeded, so both come back as not added.
    Collection<Long> notAdded = lineageExportDAO.addEntityIds(Sets.newHashSet(firstEntityId, secondEntityId));
    Assert.assertEquals(2, notAdded.size());
    Assert.assertEquals(Sets.newHashSet(firstEntityId, secondEntityId), Sets.newHashSet(notAdded));

    // For {1, 3}, id 1 is already cached and is returned alone, while 3 is stored.
    notAdded = lineageExportDAO.addEntityIds(Sets.newHashSet(firstEntityId, thirdEntityId));
    Assert.assertEquals(1, Iterables.getOnlyElement(notAdded).longValue());

    // Ids 4 and 5 are new, so none are returned.
    notAdded = lineageExportDAO.addEntityIds(Sets.newHashSet(fourthEntityId, fifthEntityId));
    Assert.assertTrue(notAdded.isEmpty());
  }

  @Test
  public void testClearEntityIds() {
    // Clearing first removes the seeded 1 and 2, so adding 1, 2 and 3 afterwards returns nothing.
    lineageExportDAO.clearEntityIds();
    Collection<Long> notAdded = lineageExportDAO.addEntityIds(Sets.newHashSet(firstEntityId, secondEntityId, thirdEntityId));
    Assert.assertTrue(notAdded.isEmpty());

  }

}
