/*
 * Turns an LDAP-authenticated user into a NavigatorUser whose privileges come from the roles
 * stored for the user's groups. Group DNs arrive either as authorities from the LDAP populator or,
 * for Active Directory, from the user's memberOf attribute. Each DN is then looked up through the
 * group DAO. The privileges, roles and group DNs are attached to a user built from Spring's
 * default LDAP user details.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.persistence.relational.dao.GroupDAO;
import com.wellerix.nav.persistence.relational.dao.impl.GroupDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Maps users that came from ldap. Uses their groups to determine roles that
 * come from the group table. Adds roles (i.e. user roles) to
 * {@link NavigatorUser} object.
 */
class NavUserDetailsContextMapper implements UserDetailsContextMapper {

  private static final Logger LOG = LoggerFactory
      .getLogger(NavUserDetailsContextMapper.class);
  private LdapUserDetailsMapper udm = new LdapUserDetailsMapper();
  /**
   * Built from the data source and options. It is queried once for each group DN on every login.
   */
  private GroupDAO groupDAO;

  /**
   * Set only for the ACTIVE_DIRECTORY auth type. In that case, memberOf values replace the
   * authorities from the populator.
   */
  private boolean isActiveDirectory;

  public NavUserDetailsContextMapper(DataSource dataSource, NavOptions options) {
    groupDAO = new GroupDAOImpl(dataSource, options);
    NavOptions.ExternalAuthType externalAuthType = options.getExternalAuthType();
    if (NavOptions.ExternalAuthType.ACTIVE_DIRECTORY.equals(externalAuthType)) {
      isActiveDirectory = true;
    }
  }

  @Override
  public UserDetails mapUserFromContext(DirContextOperations ctx,
      String username, Collection<? extends GrantedAuthority> authorities) {
    if (isActiveDirectory) {
      authorities = loadAdUserAuthorities(ctx);
    }

    Collection<GrantedAuthority> privileges = Lists.newLinkedList();
    Collection<String> groupDns = Lists.newLinkedList();
    Collection<Role> allRoles = Sets.newHashSet();

    // Privileges collect in a list, so a privilege granted through two groups appears twice. A
    // user with no groups gets no privileges, roles or group DNs.
    for (GrantedAuthority authority : authorities) {
      // Here the authority is simply the group distinguished name.
      String groupDn = authority.getAuthority();
      groupDns.add(groupDn);

      // Get the roles assigned to this group, and then the privileges of these roles
      Collection<Role> roles = groupDAO.getRoles(groupDn);
      for (Role role : roles) {
        UserRole userRole = role.getUserRole();
        privileges.addAll(userRole.getGrantedAuthorities());
      }
      allRoles.addAll(roles);
    }

    // The default mapper supplies the username, password and account flags. A null password
    // becomes an empty string for NavigatorUser.
    UserDetails lud = udm.mapUserFromContext(ctx, username, authorities);
    NavigatorUser user =
        new NavigatorUser(lud.getUsername(), lud.getPassword() == null ? ""
            : lud.getPassword(), lud.isEnabled(), lud.isAccountNonExpired(),
            lud.isCredentialsNonExpired(), lud.isAccountNonLocked(), privileges);
    user.setGroupDistinguishedNames(groupDns);
    user.setRoles(allRoles);
    return user;
  }

  @Override
  public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
    udm.mapUserToContext(user, ctx);
  }

  /**
   * Reads memberOf and lower-cases each value, so CN=Ops,DC=corp becomes cn=ops,dc=corp, which
   * matches the case used for DNs from the LDAP group search. If there are no memberOf values, the
   * user gets no authorities.
   */
  private Collection<? extends GrantedAuthority> loadAdUserAuthorities(
      DirContextOperations userData) {
    String[] groups = userData.getStringAttributes("memberOf");
    if (groups == null) {
      LOG.debug("No values for 'memberOf' attribute.");
      return AuthorityUtils.NO_AUTHORITIES;
    }
    LOG.debug("'memberOf' attribute values: " + Arrays.asList(groups));
    List<GrantedAuthority> authorities =
        Lists.newArrayListWithExpectedSize(groups.length);

    for (String group : groups) {
      authorities.add(new SimpleGrantedAuthority(group.toLowerCase()));
    }
    return authorities;
  }
}
