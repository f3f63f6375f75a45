/*
 * Exercises the group DAO against the database set up by the shared Spring test context. Before
 * each test, createGroup builds a fresh DAO, reads every role and stores one group linked to all
 * of them. It keeps that group's id and the role ids in fields the tests compare against. After
 * each test, cleanup empties the link table and then the group table, so every test starts from
 * one known group.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static com.google.common.collect.FluentIterable.from;
import static com.google.common.collect.Iterables.getLast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.persistence.relational.dao.GroupDAO;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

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
 * Tests the group DAO.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class TestGroupDAO {
  @Inject DataSource dataSource;
  @Inject NavOptions navOptions;

  private GroupDAO groupDAO;
  private final static String groupDn = "groupdn";
  private long groupId;
  private Set<Long> roleIds;

  @Before
  public void createGroup() {
    groupDAO = new GroupDAOImpl(dataSource, navOptions);

    RoleDAO roleDAO = new RoleDAOImpl(dataSource);
    // Collects the id of each role into a set, which the role tests below use as the allowed ids.
    roleIds = from(roleDAO.getRoles()).transform(new Function<Role, Long>() {
      @Override
      public Long apply(Role input) {
        return input.getId();
      }
    }).toSet();
    // setRoles creates the group from its DN and name and returns it; its generated id is kept for
    // the lookup tests.
    Group group = groupDAO.setRoles(groupDn, "group1", roleIds);
    groupId = group.getId();
  }

  @After
  public void cleanup() {
    NamedParameterJdbcTemplate namedParamJdbcTemplate =
        new NamedParameterJdbcTemplate(dataSource);
    // Link rows go first, so no row in NAV_ROLE_GROUP still names a group when NAV_GROUPS is
    // emptied.
    namedParamJdbcTemplate.update("DELETE FROM NAV_ROLE_GROUP", Collections.<String, Object>emptyMap());
    namedParamJdbcTemplate.update("DELETE FROM NAV_GROUPS", Collections.<String, Object>emptyMap());
  }

  @Test
  public void testGetGroupById() {
    Group group = groupDAO.getGroup(groupId);
    assertEquals(group.getDn(), groupDn);
  }

  @Test
  public void testGetGroupByDn() {
    Group group = groupDAO.getGroupByDn(groupDn);
    assertEquals(group.getId(), groupId);
  }

  @Test
  public void testGetGroups() {
    // The search term "gr" begins both the DN "groupdn" and the name "group1"; the group made in
    // createGroup is expected as the last result.
    Collection<Group> groups = groupDAO.getGroups("gr");
    Group group = getLast(groups);
    assertEquals(group.getId(), groupId);
  }

  @Test
  public void testGetRolesByDn() {
    Collection<Role> fetchedRoles = groupDAO.getRoles(groupDn);
    for (Role role : fetchedRoles) {
      // Every returned role must be one of the ids assigned to the group in createGroup.
      assertTrue(roleIds.contains(role.getId()));
    }
  }

  @Test
  public void testGetRolesById() {
    Collection<Role> fetchedRoles = groupDAO.getRoles(groupId);
    for (Role role : fetchedRoles) {
      assertTrue(roleIds.contains(role.getId()));
    }
  }

  @Test
  public void testDeleteGroup() {
    Group group = groupDAO.getGroup(groupId);
    String dn = group.getDn();
    groupDAO.deleteGroup(dn);
    // After deletion, the lookup by DN is expected to yield null rather than throw.
    assertNull(groupDAO.getGroupByDn(dn));
  }
}
