/*
 * Handles authorization requests for roles, groups and group-role assignment. It reads from role
 * and group DAOs and, for group search, merges database groups with an LDAP lookup. Most
 * successful reads and the role update log an AUTHORIZATION audit event tied to the current CXF
 * message. The listing of all roles and the database-only group search log none.
 */
package com.wellerix.nav.api.v3.impl;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.api.v1.impl.ApiUtils;
import com.wellerix.nav.api.v3.AuthorizationResourceV3;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.audit.message.model.AuthorizationAuditMessage;
import com.wellerix.nav.auth.LdapGroupSearch;
import com.wellerix.nav.auth.NavigatorUser;
import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.persistence.relational.dao.GroupDAO;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.wellerix.nav.persistence.relational.dao.impl.GroupDAOImpl;
import com.wellerix.nav.persistence.relational.dao.impl.RoleDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.BooleanUtils;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of authorization API Resource.
 */
@Primary
@Component("authorizationResourceV3")
public class AuthorizationResourceV3Impl implements AuthorizationResourceV3 {

  protected final GroupDAO groupDao;
  protected final RoleDAO roleDao;
  protected final NavOptions navOptions;

  /**
   * The Spring constructor builds both DAOs from the DataSource; the package-private constructor
   * below takes them ready-made.
   */
  @Autowired
  public AuthorizationResourceV3Impl(DataSource dataSource,
      NavOptions options) {
    navOptions = options;
    groupDao = new GroupDAOImpl(dataSource, navOptions);
    roleDao = new RoleDAOImpl(dataSource);
  }

  @VisibleForTesting
  AuthorizationResourceV3Impl(NavOptions options, GroupDAO groupDao,
      RoleDAO roleDao) {
    this.navOptions = options;
    this.groupDao = groupDao;
    this.roleDao = roleDao;
  }

  @Override
  public Collection<Role> getRoles(Boolean loggedInUser) {
    // A null or false flag returns every role from the database without an audit event. True
    // returns the roles held by the authenticated principal.
    if (BooleanUtils.isNotTrue(loggedInUser)) {
      return roleDao.getRoles();
    }
    Authentication authentication = SecurityContextHolder.getContext()
        .getAuthentication();
    // The principal is cast to NavigatorUser, so the security context must hold that type when
    // loggedInUser is true.
    NavigatorUser user = (NavigatorUser) authentication.getPrincipal();
    AuditLogger.log(new AuditMessage(AuditEventType.AUTHORIZATION,
        "fetchRoles", "", "", PhaseInterceptorChain
            .getCurrentMessage(), new AuthorizationAuditMessage(null, null)));
    return user.getRoles();
  }

  @Override
  public Collection<Group> getGroups(String searchTerm, Boolean hasRoles) {
    Collection<Group> groupsInDb = groupDao.getGroups(searchTerm);
    // With hasRoles true, the search stops at the database and skips both LDAP and the audit
    // event.
    if (BooleanUtils.isTrue(hasRoles)) {
      return groupsInDb;
    }

    // The LDAP path needs a search term of at least two characters; null counts as empty. For
    // example, "a" throws, while "ab" proceeds.
    if (Strings.nullToEmpty(searchTerm).length() < 2) {
      throw new IllegalArgumentException(
          "Search term should be 2 characters or longer.");
    }
    // A new LdapGroupSearch is built from the options on each call.
    LdapGroupSearch groupSearch = new LdapGroupSearch(navOptions);
    Collection<Group> groupsInLdap = groupSearch.getGroups(searchTerm);
    Collection<Group> mergedGroups = mergeGroups(groupsInDb, groupsInLdap);

    AuditLogger.log(new AuditMessage(AuditEventType.AUTHORIZATION,
        "searchGroup", "", "", PhaseInterceptorChain
            .getCurrentMessage(), new AuthorizationAuditMessage(null,
        searchTerm)));
    return mergedGroups;
  }

  private Collection<Group> mergeGroups(Collection<Group> groupsInDb,
      Collection<Group> groupsInLdap) {
    // Groups are matched by distinguished name, case-insensitively. A database group and an LDAP
    // group whose DNs differ only in case count as one, and the database copy is kept.
    Set<String> dns = Sets.newHashSet();
    for (Group group : groupsInDb) {
      dns.add(group.getDn().toLowerCase());
    }
    Set<Group> groups = Sets.newHashSet(groupsInDb);
    for (Group group : groupsInLdap) {
      if (!dns.contains(group.getDn().toLowerCase())) {
        groups.add(group);
      }
    }
    return groups;
  }

  @Override
  public Group getGroup(String groupDn) {
    Group ret = groupDao.getGroupByDn(groupDn);
    // An unknown DN throws IllegalArgumentException before any audit event is logged.
    if (ret == null) {
      throw new IllegalArgumentException("No group found for groupDn: "
          + groupDn);
    }
    AuditLogger.log(new AuditMessage(AuditEventType.AUTHORIZATION,
        "fetchGroup", "", "", PhaseInterceptorChain
            .getCurrentMessage(), new AuthorizationAuditMessage(groupDn, null)));
    return ret;
  }

  @Override
  @Transactional
  public Group setRoles(String groupDn, String groupName, List<Long> roles) {
    // Role ids are resolved to names only for the audit message; the DAO receives the original id
    // list.
    Collection<String> updatedRoles = Lists.newArrayList();
    for (Long role : roles) {
      Role dbRole = roleDao.getRole(role);
      if (dbRole == null) {
        ApiUtils.sendErrorQuietly(Response.Status.BAD_REQUEST,
            String.format("Role with %d id not found.", role));
      }
      updatedRoles.add(dbRole.getName());
    }
    AuditLogger.log(new AuditMessage(AuditEventType.AUTHORIZATION,
        "updateRoles", "", "", PhaseInterceptorChain
            .getCurrentMessage(), new AuthorizationAuditMessage(groupDn,
        groupName, updatedRoles)));
    // Runs inside the transaction declared on this method, after the audit event has been logged.
    return groupDao.setRoles(groupDn, groupName, roles);
  }
}
