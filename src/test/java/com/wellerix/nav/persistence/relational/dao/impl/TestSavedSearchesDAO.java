/*
 * Checks the saved-search DAO's create, list, fetch, update and delete operations against
 * NAV_USER_SAVED_SEARCHES. setUp builds the DAO and a JDBC template, and cleanup deletes every row
 * after each test. The tests insert searches for two users and then count rows per user straight
 * from the table with getCount. These counts show whether each operation touched only the rows of
 * the user and id it was given.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static org.junit.Assert.assertEquals;

import com.wellerix.nav.persistence.relational.dao.SavedSearchesDAO;
import com.wellerix.nav.savedsearch.model.SavedSearch;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Tests for @SavedSearchesDAO.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class TestSavedSearchesDAO {
  @Inject DataSource dataSource;
  @Inject NavOptions navOptions;
  private SavedSearchesDAO savedSearchesDAO;
  private NamedParameterJdbcTemplate namedParamJdbcTemplate;
  private final String user1 = "user1";
  private final String user2 = "user2";
  private final String dummyQuery = "someQuery";

  @Before
  public void setUp() {
    savedSearchesDAO = new SavedSearchDAOImpl(dataSource, navOptions);
    namedParamJdbcTemplate =
        new NamedParameterJdbcTemplate(dataSource);
  }

  @After
  public void cleanup() {
    Map<String, Object> parameters = Maps.newHashMap();
    // The statement takes no named parameters, so an empty map is passed.
    namedParamJdbcTemplate.update("DELETE FROM NAV_USER_SAVED_SEARCHES",
        parameters);
  }

  @Test
  public void testSavingSearch() {
    // The constructor arguments are name, query and creator, as the getters compared in later
    // tests show.
    SavedSearch newSearch = new SavedSearch("testName", "someQuery", "user1");
    savedSearchesDAO.createSavedSearch(newSearch);
    assertEquals(1, getCount("user1"));
  }

  @Test
  public void testGetAllSavedSearches() {
    SavedSearch savedSearch1 = new SavedSearch("testName",  "someQuery", "user1");
    SavedSearch savedSearch2 = new SavedSearch("testName1", "someQuery", "user1");
    SavedSearch savedSearch3 = new SavedSearch("testName2", "someQuery", "user1");
    SavedSearch savedSearch4 = new SavedSearch("testName", "someQuery", "user2");

    savedSearchesDAO.createSavedSearch(savedSearch1);
    savedSearchesDAO.createSavedSearch(savedSearch2);
    savedSearchesDAO.createSavedSearch(savedSearch3);
    savedSearchesDAO.createSavedSearch(savedSearch4);
    // Three searches belong to user1 and one to user2, so listing for user1 must return exactly 3.
    Collection<SavedSearch> results = savedSearchesDAO.getSavedSearches("user1");
    assertEquals(3, results.size());
    assertEquals(3, getCount("user1"));
  }

  @Test
  public void testGetSavedSearchByID() {
    SavedSearch savedSearch1 = new SavedSearch("testName",  "someQuery", "user1");
    SavedSearch savedSearch2 = new SavedSearch("testName1", "someQuery", "user1");
    SavedSearch savedSearch3 = new SavedSearch("testName2", "someQuery", "user1");
    SavedSearch savedSearch4 = new SavedSearch("testName", "someQuery", "user2");

    // createSavedSearch returns the new row's id, which the lookup below uses together with the
    // creator.
    long id1 = savedSearchesDAO.createSavedSearch(savedSearch1);
    savedSearchesDAO.createSavedSearch(savedSearch2);
    savedSearchesDAO.createSavedSearch(savedSearch3);
    savedSearchesDAO.createSavedSearch(savedSearch4);

    // Fetched by id1 and user1, the result must be the first search created, with name "testName"
    // and creator "user1".
    SavedSearch savedSearch = savedSearchesDAO.getSavedSearchByID(id1, "user1");
    assertEquals(savedSearch.getName(), "testName");
    assertEquals(savedSearch.getCreatedBy(), "user1");
  }

  @Test
  public void testDeleteSavedSearch() {
    SavedSearch savedSearch1 = new SavedSearch("testName",  "someQuery", "user1");
    SavedSearch savedSearch2 = new SavedSearch("testName", "someQuery", "user2");

    savedSearchesDAO.createSavedSearch(savedSearch1);
    long id2 = savedSearchesDAO.createSavedSearch(savedSearch2);

    // Deleting id2 for user2 must remove only that row: user2 drops to 0 and user1 keeps its 1.
    savedSearchesDAO.deleteSavedSearch(id2, "user2");
    assertEquals(0, getCount("user2"));
    assertEquals(1, getCount("user1"));
  }

  @Test
  public void testUpdateSavedSearch() {
    final String newName = "newName";
    final String newQuery = "newQuery";
    final String oldName = "testName";
    SavedSearch savedSearch1 = new SavedSearch("testName",  "someQuery", "user1");
    SavedSearch savedSearch2 = new SavedSearch("testName1", "someQuery", "user1");
    SavedSearch savedSearch3 = new SavedSearch("testName2", "someQuery", "user1");
    SavedSearch savedSearch4 = new SavedSearch("testName", "someQuery", "user2");

    long id1 = savedSearchesDAO.createSavedSearch(savedSearch1);
    savedSearchesDAO.createSavedSearch(savedSearch2);
    savedSearchesDAO.createSavedSearch(savedSearch3);
    long id4 = savedSearchesDAO.createSavedSearch(savedSearch4);

    savedSearch1.setName(newName);
    savedSearch1.setQuery(newQuery);
    // Only the name and the query change; the id passed selects the row to rewrite.
    savedSearchesDAO.updateSavedSearch(id1, savedSearch1);

    SavedSearch fetchedSearch = savedSearchesDAO.getSavedSearchByID(id1, "user1");
    assertEquals(fetchedSearch.getQuery(), newQuery);
    assertEquals(fetchedSearch.getName(), newName);
    // Still 3 rows for user1, so the update rewrote the row in place rather than adding one.
    assertEquals(3, getCount("user1"));

    SavedSearch fetchedSearch2 = savedSearchesDAO.getSavedSearchByID(id4, "user2");
    // user2's search also had the old name "testName" and must keep it, so the update matched the
    // row by id, not by name.
    assertEquals(oldName, fetchedSearch2.getName());
  }

  /**
   * Counts one creator's rows with plain SQL, bypassing the DAO, so the DAO's results can be
   * checked against the table itself.
   */
  private int getCount(String userName) {
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("createdBy",userName);
    return this.namedParamJdbcTemplate.queryForObject(
        "SELECT COUNT(*) FROM NAV_USER_SAVED_SEARCHES  WHERE CREATED_BY = :createdBy",
        params, Integer.class);
  }
}
