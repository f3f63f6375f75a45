/*
 * Gives the LDAP and Active Directory settings of a wrapped NavOptions, reading through it on each
 * call; only the AD groups search filter is looked up here, in the raw configuration under its own
 * key, with a fixed default.
 */
package com.wellerix.nav.server;

import com.google.common.base.Joiner;

/**
 * LDAP and Active Directory settings. The LDAP getters hand on to NavOptions, which reads them.
 */
public class LdapOptions {
  private static final String AD_GROUPS_SEARCH_FILTER = "nav.ad.groups.search.filter";
  /**
   * Returned as is when the key is unset; this class does not fill in the {0} in it.
   */
  private static final String DEFAULT_AD_GROUPS_SEARCH_FILTER = "(&(objectclass=group)(cn=*{0}*))";

  private final NavOptions options;

  LdapOptions(NavOptions options) {
    this.options = options;
  }

  public String getLdapUrl() {
    return options.getLdapUrl();
  }

  public String getLdapBindDn() {
    return options.getLdapBindDn();
  }

  public String getLdapBindPw() {
    return options.getLdapBindPw();
  }

  public String getNtDomain() {
    return options.getNtDomain();
  }

  public String getLdapDnPattern() {
    return options.getLdapDnPattern();
  }

  public String getLdapUserSearchFilter() {
    return options.getLdapUserSearchFilter();
  }

  public String getLdapUserSearchBase() {
    return options.getLdapUserSearchBase();
  }

  public String getLdapGroupSearchFilter() {
    return options.getLdapGroupSearchFilter();
  }

  public String getLdapGroupsSearchFilter() {
    return options.getLdapGroupsSearchFilter();
  }

  public String getLdapGroupSearchBase() {
    return options.getLdapGroupSearchBase();
  }

  /**
   * Values split at commas are joined back, as for the LDAP filters.
   */
  public String getAdGroupsSearchFilter() {
    String[] values = options.getConfiguration().getStringArray(AD_GROUPS_SEARCH_FILTER);
    // A missing key gives an empty array and so the default; e.g. a value read as ["(cn=a", "b)"]
    // is joined back to "(cn=a,b)".
    return values.length == 0 ? DEFAULT_AD_GROUPS_SEARCH_FILTER : Joiner.on(",").join(values);
  }
}
