/*
 * Reads and writes directory groups in NAV_GROUPS and their role links in NAV_ROLE_GROUP, which is
 * joined with NAV_ROLES to load roles. Each group-returning read fetches the group row first and
 * then fills its roles through getRoles(long), so a search costs one extra query per group found.
 * setRoles finds or creates the group by DN, deletes its links, inserts the new set and reloads
 * the group, all as separate statements with no transaction around them. DN lookups lower-case
 * both sides, so DNs match regardless of case. The database type from NavOptions only decides how
 * a new group's ID is generated on insert.
 */
package com.wellerix.nav.persistence.relational.dao.impl;

import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persistence.relational.dao.GroupDAO;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * GroupDAO implementation. Returns groups and their assigned roles.
 */
public class GroupDAOImpl implements GroupDAO {

  private static final Logger LOG =
      LoggerFactory.getLogger(GroupDAOImpl.class.getName());
  private NamedParameterJdbcTemplate namedParamJdbcTemplate;
  /**
   * True only when the configured database type is "oracle" in any case; it is read only in
   * getOrInsertGroup, to choose the insert statement.
   */
  private boolean isOracle;

  public GroupDAOImpl(DataSource dataSource, NavOptions options) {
    this.namedParamJdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

    String dbType = options.getDatabaseType();
    // Calling equalsIgnoreCase on the literal means a null database type simply gives false.
    this.isOracle = "oracle".equalsIgnoreCase(dbType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group getGroup(long groupId) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", groupId);

      final String GET_BY_ID_SQL = "SELECT * FROM NAV_GROUPS WHERE ID = :id";
      // Zero rows raise EmptyResultDataAccessException, which becomes null below; more than one
      // row with this ID raises a size exception that goes to the general handler.
      Group group = (Group) this.namedParamJdbcTemplate.queryForObject(
          GET_BY_ID_SQL, parameters, new BeanPropertyRowMapper(Group.class));
      // Roles come from a second query; a failure there is reported through the general handler
      // with this method's message.
      group.setRoles(getRoles(group.getId()));
      return group;
    } catch (EmptyResultDataAccessException de) {
      return null;  // no corresponding group
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the group with id:" + groupId;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Group getGroupByDn(String groupDn) {
    // A null DN throws NullPointerException at once, before any query.
    Preconditions.checkNotNull(groupDn);
    Map<String, Object> parameters = Maps.newHashMap();
    // Both the parameter and the column are lower-cased in the SQL, so "CN=Ops" finds a row stored
    // as "cn=ops".
    parameters.put("dn", groupDn.toLowerCase());

    final String GET_BY_DN_SQL = "SELECT * FROM NAV_GROUPS WHERE lower(DN) = :dn";
    try {
      Group group = (Group) this.namedParamJdbcTemplate.queryForObject(GET_BY_DN_SQL,
          parameters, new BeanPropertyRowMapper(Group.class));
      group.setRoles(getRoles(group.getId()));
      return group;
    } catch (EmptyResultDataAccessException de) {
      return null;  // no corresponding group
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the group with dn:" + groupDn;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<Group> getGroups(String searchTerm) {
    try {
      // A null or empty term returns every group, with roles, through getAllGroups.
      if (StringUtils.isEmpty(searchTerm)) {
        return getAllGroups();
      }

      // The term is wrapped in % on both sides, so this is a case-insensitive substring match:
      // "adm" becomes "%adm%" and matches a group named "Sys Admins".
      Map<String, Object> parameters = Maps.newHashMap();
      //wildcard search param
      parameters.put("prefix", "%" + searchTerm.toLowerCase() + "%");

      //case-insensitive search on the group name
      final String GET_BY_PREFIX_SQL =
          "SELECT * FROM NAV_GROUPS WHERE lower(NAME) like :prefix";
      Collection<Group> groups = this.namedParamJdbcTemplate.query(GET_BY_PREFIX_SQL,
          parameters, new BeanPropertyRowMapper(Group.class));
      // One role query runs per matching group.
      for (Group group : groups) {
        group.setRoles(getRoles(group.getId()));
      }
      return groups;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching the group with search term:" + searchTerm;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  public Collection<Group> getAllGroups() {
    try {
      final String SQL = "SELECT * FROM NAV_GROUPS";
      // No placeholders in the SQL, so the bean parameter source binds nothing.
      Collection<Group> ret = this.namedParamJdbcTemplate.query(SQL,
          new BeanPropertySqlParameterSource(Group.class),
          new BeanPropertyRowMapper(Group.class));
      for (Group group : ret) {
        group.setRoles(getRoles(group.getId()));
      }
      return ret;
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching groups.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * {@inheritDoc}
   * Note: non-transactional.
   */
  @Override
  public Group setRoles(String groupDn, String groupName,
      Collection<Long> roles) {
    // All three arguments must be non-null; an empty roles collection is allowed and means the
    // group ends up with no roles.
    Preconditions.checkNotNull(groupDn);
    Preconditions.checkNotNull(groupName);
    Preconditions.checkNotNull(roles);

    // getOrInsertGroup creates the group if its DN is unknown, so setRoles can create groups;
    // groupName is used only for that insert, so an existing group keeps its stored name.
    try {
      //make sure the group exists
      long groupId = getOrInsertGroup(groupDn, groupName).getId();

      //clear any existing roles
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("id", groupId);

      final String DELETE_BY_ID_SQL =
          "DELETE FROM NAV_ROLE_GROUP WHERE GROUP_ID = :id";
      // Old links are removed before new ones are added; with no transaction, a failure after this
      // point leaves the group with no roles or only some of the new ones.
      this.namedParamJdbcTemplate.update(DELETE_BY_ID_SQL, parameters);

      if (CollectionUtils.isEmpty(roles)) {
        // Empty roles: the group is returned after the clear, with no roles.
        return getGroup(groupId); //no roles to add, just return the group
      }

      //add provided role assignments for the group
      final String INSERT_SQL =
          "INSERT INTO NAV_ROLE_GROUP (GROUP_ID, ROLE_ID) "
              + "values (:groupId, :roleId)";
      Map<String, Object> insertParam = Maps.newHashMap();
      insertParam.put("groupId", groupId);

      // Copying into a set drops duplicate IDs, so roles [3, 3, 5] produce two inserts, not three.
      for (Long role : Sets.newHashSet(roles)) {
        // The same map is reused; only roleId changes on each pass.
        insertParam.put("roleId", role);
        this.namedParamJdbcTemplate.update(INSERT_SQL, insertParam);
      }

      // Reloading returns the group with the roles as stored, not as passed in.
      return getGroup(groupId);
    } catch (DataAccessException de) {
      String msg = "Error encountered while setting up roles to group:" + groupName;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  @Override
  public Collection<Role> getRoles(String groupDn) {
    Preconditions.checkNotNull(groupDn);

    // An unknown DN yields an empty list rather than null.
    Group group = getGroupByDn(groupDn);
    return group != null ? getRoles(group.getId()) :
        Collections.<Role>emptyList();
  }

  @Override
  public Collection<Role> getRoles(long groupId) {
    try {
      Map<String, Object> parameters = Maps.newHashMap();
      parameters.put("groupId", groupId);

      final String GET_ROLES_BY_GROUP_SQL =
          "SELECT NAV_ROLES.* FROM NAV_ROLES, NAV_ROLE_GROUP"
              + " WHERE NAV_ROLE_GROUP.GROUP_ID = :groupId"
              + " AND NAV_ROLES.ID = NAV_ROLE_GROUP.ROLE_ID";
      // An inner join on the role ID, so only link rows whose role exists in NAV_ROLES come back;
      // the SQL has no ORDER BY.
      return this.namedParamJdbcTemplate.query(GET_ROLES_BY_GROUP_SQL,
          parameters, new BeanPropertyRowMapper(Role.class));
    } catch (DataAccessException de) {
      String msg = "Error encountered while fetching roles for the group with id:" + groupId;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Looks the group up by DN and inserts it only if absent, then reads it back so the caller gets
   * the database-assigned ID.
   */
  private Group getOrInsertGroup(String groupDn, String groupName) {
    try {
      Group ret = getGroupByDn(groupDn);
      if (ret == null) {
        String INSERT_SQL =
            "INSERT INTO NAV_GROUPS (DN, NAME) values (:groupDn, :groupName)";

        // On Oracle the ID comes from NAV_GROUPS_SEQ; otherwise the ID column is left out of the
        // insert and assigned by the database.
        if (isOracle) {
          INSERT_SQL = "INSERT INTO NAV_GROUPS (ID, DN, NAME) values "
              + "(NAV_GROUPS_SEQ.nextval, :groupDn, :groupName)";
        }

        Map<String, Object> insertParam = Maps.newHashMap();
        insertParam.put("groupDn", groupDn);
        insertParam.put("groupName", groupName);
        this.namedParamJdbcTemplate.update(INSERT_SQL, insertParam);
        // Re-read by DN to obtain the generated ID; checkState throws IllegalStateException if the
        // new row cannot be found this way.
        ret = getGroupByDn(groupDn);
        Preconditions.checkState(ret != null);
      }
      return ret;
    } catch (DataAccessException de) {
      String msg = "Error encountered while working with the group:" + groupName;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteGroup(String groupDn) {
    // A null or empty DN throws IllegalArgumentException.
    Preconditions.checkArgument(StringUtils.isNotEmpty(groupDn));
    Group group = getGroupByDn(groupDn);
    if (group == null) {
      String msg = "No group found for DN: " + groupDn;
      // An unknown DN is an error here, unlike the lookups, which return null.
      throw new RuntimeException(msg);
    }

    Map<String, Object> parameters = Maps.newHashMap();
    parameters.put("id", group.getId());

    try {
      // Delete any group-role assignments
      final String DELETE_BY_ID_SQL =
          "DELETE FROM NAV_ROLE_GROUP WHERE GROUP_ID = :id";
      // Links are deleted before the group row, so no links are left pointing to a removed group;
      // if the second delete fails, the group remains with no roles.
      this.namedParamJdbcTemplate.update(DELETE_BY_ID_SQL, parameters);

      // Delete the group
      final String DELETE_GROUP_BY_ID_SQL = "DELETE FROM NAV_GROUPS WHERE ID = :id";
      this.namedParamJdbcTemplate.update(DELETE_GROUP_BY_ID_SQL, parameters);
    } catch (DataAccessException de) {
      String msg = "Error encountered while deleting the group with dn:" + groupDn;
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }
}
