/*
 * Tests the preferences DAO against a Spring-configured DataSource. Before each test one row for
 * existingUser is written, and the table must then hold exactly one row. After each test every row
 * except that user's is deleted. Each test counts table rows through a separate
 * NamedParameterJdbcTemplate on the same DataSource, which shows whether setPreferences inserted
 * or overwrote and whether deletePreferences removed a row.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.persistence.relational.dao.UserPreferencesDAO;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Test for the {@link UserPreferencesDAO} class
 *
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class UserPreferencesDAOTest {

    @Inject
    DataSource dataSource;
    private UserPreferencesDAO userPreferencesDAO;

    private NamedParameterJdbcTemplate namedParamJdbcTemplate;

    private String newUser = "myUser";
    private String existingUser = "existingUser";
    private String existingPreferences = "existingPreferences";

    @Before
    public void setUp() {
        userPreferencesDAO = new UserPreferencesDAO(dataSource);
        namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        // setUp writes existingUser again before every test, and cleanup keeps that row between
        // tests, so the count of 1 on the next line holds only if a repeated write overwrites
        // instead of adding a row.
        userPreferencesDAO.setPreferences(existingUser, existingPreferences);
        Assert.assertEquals(1, getCount());
    }

    @After
    public void cleanup() {
        Map<String, Object> parameters = Maps.newHashMap();
        parameters.put("user", existingUser);
        // Rows for existingUser survive, so the next setUp writes over the same row. Every other
        // user's rows, such as newUser's, are removed.
        namedParamJdbcTemplate.update("DELETE FROM NAV_USER_PREFERENCES WHERE USERNAME != " +
                ":user", parameters);
    }

    @Test
    public void testGetEmptyPreferences() {
        String preferences = userPreferencesDAO.getPreferences(newUser);
        // A user with no row yields null, not an empty string.
        Assert.assertEquals(null, preferences);
    }

    @Test
    public void testGetExistingPreferences() {
        String returnedPreferences = userPreferencesDAO.getPreferences(existingUser);
        Assert.assertEquals(existingPreferences, returnedPreferences);
    }

    @Test
    public void testSetNewPreferences() {
        int initialCount = getCount();
        String newPreferences = "newPreferences";
        userPreferencesDAO.setPreferences(newUser, newPreferences);

        // A first write for a new user adds exactly one row, for example 1 becomes 2.
        Assert.assertEquals(initialCount + 1, getCount());

        String returnedPreferences = userPreferencesDAO.getPreferences(newUser);
        Assert.assertEquals(newPreferences, returnedPreferences);
    }

    @Test
    public void testOverwriteExistingPreferences() {
        int initialCount = getCount();
        String newPreferences = "newPreferences";
        userPreferencesDAO.setPreferences(existingUser, newPreferences);

        // Writing to a user who already has a row leaves the count unchanged, so the DAO updates
        // that row in place.
        Assert.assertEquals(initialCount, getCount());

        String returnedPreferences = userPreferencesDAO.getPreferences(existingUser);
        Assert.assertEquals(newPreferences, returnedPreferences);
    }

    @Test
    public void testDeleteNonExistingPreferences() {
        int initialCount = getCount();
        userPreferencesDAO.deletePreferences(newUser);

        Assert.assertEquals(initialCount, getCount());
    }

    @Test
    public void testDeleteExistingPreferences() {
        String newPreferences = "newPreferences";
        userPreferencesDAO.setPreferences(newUser, newPreferences);

        // The count is taken after the insert, so the expected drop starts from that total, for
        // example 2 down to 1.
        int initialCount = getCount();
        userPreferencesDAO.deletePreferences(newUser);

        Assert.assertEquals(initialCount - 1, getCount());
        Assert.assertEquals(null, userPreferencesDAO.getPreferences(newUser));

        // Deleting one user's row must leave other users' preferences intact.
        Assert.assertEquals(existingPreferences, userPreferencesDAO.getPreferences(existingUser));
    }

    private int getCount() {
        // Counts rows by fetching them all and taking the list size. The empty map supplies no
        // named parameters because the query has none.
        return namedParamJdbcTemplate.queryForList("SELECT * FROM NAV_USER_PREFERENCES",
                new HashMap<String, Object>()).size();
    }

}
