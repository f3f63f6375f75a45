package com.wellerix.nav.persistence.relational.dao;

import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.auth.model.Role;

import java.util.Collection;

import javax.validation.constraints.NotNull;

/**
 * Interface to get/set information about groups and their role mappings.
 */
public interface GroupDAO {

  /**
   * Gets a group with a matching id, {@code null} if group not found.
   *
   * @param groupId if id of the group to match against.
   * @return valid Group object if found. {@code null} otherwise.
   */
  Group getGroup(long groupId);

  /**
   * Gets a group by the external source distinguished name. External source could be
   * an LDAP server or database.
   *
   * @param distinguishedName  Domain name of the group. This is recognized by the
   *                           external service for group definitions.
   * @return valid Group object if found, else {@code null}
   */
  Group getGroupByDn(@NotNull String distinguishedName);

  /**
   * Returns all groups with matching prefix.
   * @param prefix prefix of group name.
   * @return collection of groups that match the prefix.
   */
  Collection<Group> getGroups(String prefix);

  /**
   * Sets a given collection of roles to group.
   *
   * @param groupName Group to assign the roles to.
   * @param dn distinguished name of the group (The dn value in the case of an LDAP source, the group name in the case of local source)
   * @param roles Collection of roles ids to be set to group.
   * @return returns the group with the update roles.
   */
  Group setRoles(@NotNull String groupName, @NotNull String dn, @NotNull Collection<Long> roles);

  /**
   * Gets all the roles for a group. Group is identified by the group name.
   *
   * @param groupName Name of group to match against.
   * @return Collection of roles for the group.
   */
  Collection<Role> getRoles(@NotNull String groupName);

  /**
   * Gets all the roles for a group. Group is identified by the group id.
   *
   * @param groupId Group id to get roles for.
   * @return Collection of roles for the group.
   */
  Collection<Role> getRoles(long groupId);

/**
   * Deletes a group.
   *
   * @param name group name.
   */
  void deleteGroup(String name);

}
