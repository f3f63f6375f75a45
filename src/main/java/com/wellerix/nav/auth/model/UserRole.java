package com.wellerix.nav.auth.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The built-in roles, one row each in NAV_ROLES (by name), and the authorities each grants. The
 * order is meaningful: SAML role maps are positional, and bit i of a role script's exit code
 * selects the i-th role.
 */
public enum UserRole {
  ROLE_FULL_ADMINISTRATOR(Authority.values()),
  ROLE_USER_ADMINISTRATOR(Authority.AUTH_ADMINISTER_ROLE_GROUP_MAPPING),
  ROLE_AUDITING_VIEWER(Authority.AUTH_READ_AUDITS),
  ROLE_LINEAGE_VIEWER(Authority.AUTH_READ_LINEAGE),
  ROLE_METADATA_ADMINISTRATOR(Authority.AUTH_READ_METADATA, Authority.AUTH_READ_LINEAGE,
      Authority.AUTH_WRITE_CUSTOM_METADATA, Authority.AUTH_WRITE_MANAGED_METADATA,
      Authority.AUTH_WRITE_CUSTOM_MODELS),
  ROLE_POLICY_VIEWER(Authority.AUTH_READ_METADATA, Authority.AUTH_READ_POLICY_EVENTS),
  ROLE_POLICY_ADMINISTRATOR(Authority.AUTH_READ_METADATA, Authority.AUTH_READ_POLICY_EVENTS,
      Authority.AUTH_WRITE_POLICY_EVENTS),
  ROLE_MAINTENANCE_ADMINISTRATOR(Authority.VIEW_MAINTENANCE_JOBS, Authority.RUN_MAINTENANCE_JOB);

  /** The authorities the secured resources check. */
  private enum Authority {
    AUTH_READ_METADATA, AUTH_READ_LINEAGE, AUTH_READ_AUDITS, AUTH_READ_POLICY_EVENTS,
    AUTH_WRITE_POLICY_EVENTS, AUTH_WRITE_CUSTOM_METADATA, AUTH_WRITE_MANAGED_METADATA,
    AUTH_WRITE_CUSTOM_MODELS, AUTH_ADMINISTER_ROLE_GROUP_MAPPING, VIEW_MAINTENANCE_JOBS,
    RUN_MAINTENANCE_JOB, AUTH_DEBUG
  }

  private final List<String> authorities;

  UserRole(Authority... authorities) {
    List<String> names = Lists.newArrayList();
    for (Authority a : authorities) {
      names.add(a.name());
    }
    this.authorities = ImmutableList.copyOf(names);
  }

  public String getName() {
    return name();
  }

  public Collection<String> getAuthorities() {
    return authorities;
  }

  public Collection<GrantedAuthority> getGrantedAuthorities() {
    List<GrantedAuthority> ret = Lists.newArrayList();
    for (String a : authorities) {
      ret.add(new SimpleGrantedAuthority(a));
    }
    return ret;
  }

  /** Bit i of the code (lowest first) selects the i-th role; 0 or a negative code selects none. */
  public static Collection<UserRole> getByCode(int code) {
    List<UserRole> ret = Lists.newArrayList();
    if (code > 0) {
      for (UserRole role : values()) {
        if ((code & (1 << role.ordinal())) != 0) {
          ret.add(role);
        }
      }
    }
    return ret;
  }
}
