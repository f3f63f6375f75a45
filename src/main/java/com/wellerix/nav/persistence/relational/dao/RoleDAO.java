package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.auth.model.Role;

import java.util.Collection;

import javax.validation.constraints.NotNull;

/**
 * Interface to the role table.
 */
public interface RoleDAO {

  /**
   * Gets all the roles.
   * @return a collection of roles defined in the system.
   */
  Collection<Role> getRoles();

  /**
   * Gets a given role.
   * @param id id of the role to retrieve.
   * @return valid role if found, else it returns null.
   */
  Role getRole(long id);

  /**
   * Gets a given role by name
   * @param name of the role to retrieve.
   * @return valid role if found, else it returns null.
   */
  Role getRole(@NotNull String name);
}
