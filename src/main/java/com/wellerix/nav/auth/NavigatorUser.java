package com.wellerix.nav.auth;

import com.wellerix.nav.auth.model.Role;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * A signed-in user: the Spring Security user with the privileges of its roles as authorities,
 * the roles themselves and, for directory users, the distinguished names of its groups.
 */
public class NavigatorUser extends User {
  private static final long serialVersionUID = 1L;

  private Collection<Role> roles = ImmutableList.of();
  private Collection<String> groupDistinguishedNames = ImmutableList.of();

  public NavigatorUser(String username, String password, boolean enabled,
      boolean accountNonExpired, boolean credentialsNonExpired, boolean accountNonLocked,
      Collection<? extends GrantedAuthority> authorities) {
    super(username, password, enabled, accountNonExpired, credentialsNonExpired,
        accountNonLocked, authorities);
  }

  public Collection<Role> getRoles() {
    return roles;
  }

  public void setRoles(Collection<Role> roles) {
    this.roles = roles;
  }

  public void setGroupDistinguishedNames(Collection<String> groupDistinguishedNames) {
    this.groupDistinguishedNames = groupDistinguishedNames;
  }

  public boolean hasAuthority(String authority) {
    return getAuthoritiesStr().contains(authority);
  }

  /**
   * The names of the user's authorities, e.g. AUTH_READ_METADATA.
   */
  public List<String> getAuthoritiesStr() {
    List<String> names = Lists.newArrayList();
    for (GrantedAuthority authority : getAuthorities()) {
      names.add(authority.getAuthority());
    }
    return names;
  }
}
