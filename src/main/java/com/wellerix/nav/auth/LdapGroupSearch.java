/*
 * Looks up directory groups that match a search term and returns them as Group objects, binding
 * with the configured service account on each call. For Active Directory, the bind DN is rewritten
 * to a user@domain form and a separate groups filter is used. The term is escaped through
 * LdapAuthenticationProvider.getFormattedFilter. Each result keeps its cn as the name along with
 * its lower-cased DN.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.server.LdapOptions;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;

public class LdapGroupSearch {
  private static final Logger LOG = LoggerFactory
      .getLogger(LdapGroupSearch.class);

  private NavOptions navOptions;

  public LdapGroupSearch(NavOptions navOptions) {
    this.navOptions = navOptions;
  }

  /**
   * The configured external auth type decides whether the plain LDAP settings or the Active
   * Directory settings are used.
   */
  public Collection<Group> getGroups(String searchTerm) {
    return getLdapGroups(searchTerm, navOptions.getExternalAuthType());
  }

  public Collection<Group> getLdapGroups(String searchTerm,
      NavOptions.ExternalAuthType authType) {
    LdapOptions options = navOptions.getLdapOptions();
    String ldapUrl = options.getLdapUrl();
    String bindDn = options.getLdapBindDn();
    String bindPw = options.getLdapBindPw();
    String groupSearchBase = options.getLdapGroupSearchBase();
    String groupsSearchFilter = options.getLdapGroupsSearchFilter();
    LOG.debug("ldap url: {}, bind dn: {}, group search base: {}, "
        + "group search filter: {}", new Object[] {ldapUrl, bindDn,
        groupSearchBase, groupsSearchFilter});
    // The Active Directory values replace the plain ones before the null checks, so those checks
    // apply to the values that are actually used.
    if (authType == NavOptions.ExternalAuthType.ACTIVE_DIRECTORY) {
      bindDn = getAdBindDn(options);
      groupsSearchFilter = options.getAdGroupsSearchFilter();
      LOG.debug("For AD using bind dn: {}, group search filter: {}",
          bindDn, groupsSearchFilter);
    }
    Preconditions.checkNotNull(ldapUrl);
    Preconditions.checkNotNull(bindDn);
    Preconditions.checkNotNull(bindPw);
    Preconditions.checkNotNull(groupsSearchFilter);

    // A new context source and template are built on every call, and nothing is cached between
    // searches.
    DefaultSpringSecurityContextSource ctxSource =
        new DefaultSpringSecurityContextSource(ldapUrl);
    ctxSource.setUserDn(bindDn);
    ctxSource.setPassword(bindPw);
    try {
      ctxSource.afterPropertiesSet();
    } catch (Exception e) {
      Throwables.propagate(e);
    }

    SpringSecurityLdapTemplate ldapTemplate =
        new SpringSecurityLdapTemplate(ctxSource);
    ldapTemplate.setIgnorePartialResultException(true);
    // The term fills {0} in the filter after escaping, so a term like eng* matches a literal
    // asterisk instead of acting as a wildcard.
    String filter = LdapAuthenticationProvider.getFormattedFilter(
        groupsSearchFilter, new String[] {searchTerm});

    final Set<Group> groups = Sets.newHashSet();
    // Each entry must carry a cn attribute. A naming error while reading it is rethrown unchecked.
    // Results are gathered into the set as a side effect, and the search's return value is not
    // used.
    ContextMapper roleMapper = new ContextMapper() {
      public Object mapFromContext(Object ctx) {
        DirContextAdapter adapter = (DirContextAdapter) ctx;
        String dn = adapter.getNameInNamespace();
        String cn = null;
        try {
          cn = adapter.getAttributes().get("cn").get().toString();
        } catch (NamingException e) {
          Throwables.propagate(e);
        }
        groups.add(new Group(-1L, cn, dn.toLowerCase()));
        return null;
      }
    };
    ldapTemplate.search(Strings.nullToEmpty(groupSearchBase), filter, roleMapper);
    return groups;
  }

  /**
   * Reduces the ldap bind dn to its cn value, if it parses as a DN, and appends
   * "@" and the NT domain unless the value already ends with that domain.
   */
  @VisibleForTesting
  String getAdBindDn(LdapOptions options) {
    String bindDn = options.getLdapBindDn();
    String ret = bindDn;
    try {
      DistinguishedName dn = new DistinguishedName(bindDn);
      ret = dn.getValue("cn");
    } catch (Exception e) {
      LOG.debug("Error when parsing groups search dn: {}", bindDn, e);
    }

    String domain = options.getNtDomain();
    if (domain != null && !ret.toLowerCase().endsWith(domain.toLowerCase())) {
      ret += "@" + domain;
    }
    return ret;
  }
}
