/*
 * Checks the role DAO against roles already present in the test database, since this class inserts
 * and deletes none itself. The id and name lookups each pick a role from the full list and expect
 * the DAO to return a role with the same id.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import static com.google.common.collect.Iterables.getLast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.google.common.collect.Iterables;

import java.util.Collection;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Tests role DAO
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:spring-test-dao.xml")
public class TestRoleDAO {
  @Inject DataSource dataSource;
  private RoleDAO roleDAO;


  @Before
  public void setup() {
    roleDAO = new RoleDAOImpl(dataSource);
  }

  @Test
  public void testGetAllRoles() {
    Collection<Role> roles = roleDAO.getRoles();
    // Expects exactly eight roles in the database, each with a non-null description.
    assertEquals(roles.size(), 8);
    for (Role role : roles) {
      assertNotNull(role.getDescription());
    }
  }

  @Test
  public void testGetRoleById() {
    Collection<Role> roles = roleDAO.getRoles();
    // Takes the last role in iteration order, so the list must not be empty.
    Role roleToGet = getLast(roles);
    Role fetchedRole = roleDAO.getRole(roleToGet.getId());
    assertEquals(roleToGet.getId(), fetchedRole.getId());
  }

  @Test
  public void testGetRoleByName() {
    Collection<Role> roles = roleDAO.getRoles();
    // Takes the second role in iteration order, so at least two roles must exist or Iterables.get
    // throws.
    Role roleToGet = Iterables.get(roles, 1);
    Role fetchedRole = roleDAO.getRole(roleToGet.getName());
    assertEquals(roleToGet.getId(), fetchedRole.getId());
  }
}
