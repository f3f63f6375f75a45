/*
 * Configures Spring Security LDAP bind authentication from the LDAP options and passes
 * authenticate and supports calls to the resulting provider. The constructor builds the parts in
 * order: the context source, the bind authenticator, the group populator, and then the provider
 * with the context mapper. The populator returns group memberships as lower-cased group DNs, and
 * the mapper turns those DNs into roles and privileges. getFormattedFilter is also used by the
 * group search to escape values before they go into a filter pattern.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.LdapOptions;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Set;

import javax.naming.directory.SearchControls;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

/**
 * Wrapper class that configures LDAP authentication and wraps the
 * spring.security LdapAuthenticationProvider. The purpose of this class is to
 * allow us to provide a custom context mapper. Thus it decorates the
 * LdapAuthenticationProvider provided by spring.security.
 */
public class LdapAuthenticationProvider implements AuthenticationProvider {

  private static final Logger LOG = LoggerFactory
      .getLogger(LdapAuthenticationProvider.class);

  private AbstractLdapAuthenticationProvider ldapAuthProvider;
  private final NavUserDetailsContextMapper ctxMapper;

  public LdapAuthenticationProvider(NavOptions options, DataSource dataSource) {
    ctxMapper = new NavUserDetailsContextMapper(dataSource, options);
    LdapOptions ldapOptions = options.getLdapOptions();
    String ldapUrl = ldapOptions.getLdapUrl();
    String bindDn = ldapOptions.getLdapBindDn();
    String bindPw = ldapOptions.getLdapBindPw();
    String userSearchBase = ldapOptions.getLdapUserSearchBase();
    String userSearchFilter = ldapOptions.getLdapUserSearchFilter();
    String groupSearchBase = ldapOptions.getLdapGroupSearchBase();
    String groupSearchFilter = ldapOptions.getLdapGroupSearchFilter();
    String ldapDnPattern = ldapOptions.getLdapDnPattern();

    // The bind DN and password are set only when they are non-empty, so a blank value leaves the
    // context source without that credential.
    DefaultSpringSecurityContextSource ctxSource =
        new DefaultSpringSecurityContextSource(ldapUrl);
    if (!StringUtils.isEmpty(bindDn)) {
      ctxSource .setUserDn(bindDn);
    }
    if (!StringUtils.isEmpty(bindPw)) {
      ctxSource.setPassword(bindPw);
    }
    try {
      // This must run after the credentials are set and before the context source is shared. A
      // failure is rethrown unchecked, so construction fails.
      ctxSource.afterPropertiesSet();
    } catch (Exception e) {
      Throwables.propagate(e);
    }
    BindAuthenticator bindAuth = new BindAuthenticator(ctxSource);
    // User search is configured only when both the base and the filter are non-empty. A DN
    // pattern, if given, is set as well.
    if (!StringUtils.isEmpty(userSearchBase)
        && !StringUtils.isEmpty(userSearchFilter)) {
      bindAuth.setUserSearch(new FilterBasedLdapUserSearch(userSearchBase,
          userSearchFilter, ctxSource));
    }
    if (!StringUtils.isEmpty(ldapDnPattern)) {
      bindAuth.setUserDnPatterns(new String[] { ldapDnPattern });
    }
    try {
      bindAuth.afterPropertiesSet();
    } catch (Exception e) {
      Throwables.propagate(e);
    }
    // A null group search base is passed as an empty string. The filter goes to the subclass,
    // which keeps its own copy and falls back to (member={0}) when the filter is empty.
    DefaultLdapAuthoritiesPopulator populator =
        new LdapAuthoritiesPopulator(ctxSource,
            groupSearchBase != null ? groupSearchBase : "", groupSearchFilter);

    populator.setIgnorePartialResultException(true);
    if (!StringUtils.isEmpty(groupSearchFilter)) {
      populator.setGroupSearchFilter(groupSearchFilter);
    }
    // Search the whole subtree below the group search base, not just one level.
    populator.setSearchSubtree(true);
    // The name is fully qualified because this wrapper has the same simple name as the Spring
    // provider.
    ldapAuthProvider =
        new org.springframework.security.ldap.authentication.LdapAuthenticationProvider(
            bindAuth, populator);
    // Every authenticated user goes through this mapper, which turns the populator's group DNs
    // into roles and privileges.
    ldapAuthProvider.setUserDetailsContextMapper(ctxMapper);
  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    return ldapAuthProvider.authenticate(authentication);
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return ldapAuthProvider.supports(authentication);
  }

  /**
   * This class' purpose is to override the
   * {@link #getGroupMembershipRoles(String, String)} method, to search for
   * groups with this class' own search controls and filter.
   */
  private static class LdapAuthoritiesPopulator extends
      DefaultLdapAuthoritiesPopulator {

    SpringSecurityLdapTemplate ldapTemplate;
    // Defaults; may be overridden in configs.
    String groupSearchFilter = "(member={0})";
    /**
     * This is null until setSearchSubtree runs. The enclosing constructor calls that method before
     * the provider is built, and getGroupMembershipRoles reads the scope from it.
     */
    SearchControls searchControls;

    public LdapAuthoritiesPopulator(ContextSource contextSource,
        String groupSearchBase, String groupSearchFilter) {
      super(contextSource, groupSearchBase);
      ldapTemplate = new SpringSecurityLdapTemplate(contextSource);
      if (StringUtils.isNotEmpty(groupSearchFilter)) {
        this.groupSearchFilter = groupSearchFilter;
      }
    }

    /**
     * Runs one search under the group base, with {0} bound to the user DN and {1} to the username.
     * For example, (member={0}) with cn=ann,dc=x becomes (member=cn=ann,dc=x), and a matching
     * group cn=Ops,dc=x becomes the authority cn=ops,dc=x. Active Directory memberOf values are
     * lower-cased the same way in the context mapper.
     */
    @Override
    public Set<GrantedAuthority> getGroupMembershipRoles(String userDn,
        String username) {
      if (getGroupSearchBase() == null) {
        return Collections.emptySet();
      }

      final Set<GrantedAuthority> authorities = Sets.newHashSet();
      // The mapper fills the shared set as a side effect and returns null, so the search's own
      // result list is not used. Duplicate DNs collapse in the set.
      ContextMapper roleMapper = new ContextMapper() {
        public Object mapFromContext(Object ctx) {
          DirContextAdapter adapter = (DirContextAdapter) ctx;
          String dn = adapter.getNameInNamespace().toLowerCase();
          authorities.add(new SimpleGrantedAuthority(dn));
          return null;
        }
      };

      // A fresh controls object copies only the configured scope and requests only cn, since only
      // the entry DN is used.
      SearchControls ctls = new SearchControls();
      ctls.setSearchScope(searchControls.getSearchScope());
      ctls.setReturningAttributes(new String[] { "cn" });

      LOG.debug("Searching for roles for user '" + username + "', DN = " + "'"
          + userDn + "', with filter " + groupSearchFilter
          + " in search base '" + getGroupSearchBase() + "'");

      ldapTemplate.search(getGroupSearchBase(),
          getFormattedFilter(groupSearchFilter, new String[] { userDn, username }),
          ctls, roleMapper);

      return authorities;
    }

    /**
     * Overridden to keep this class' own search controls in sync.
     */
    @Override
    public void setSearchSubtree(boolean searchSubtree) {
      int searchScope =
          searchSubtree ? SearchControls.SUBTREE_SCOPE
              : SearchControls.ONELEVEL_SCOPE;
      searchControls = new SearchControls();
      searchControls.setSearchScope(searchScope);
      ldapTemplate.setSearchControls(searchControls);

      // The base class is updated too, so its own searches use the same scope.
      super.setSearchSubtree(searchSubtree);
    }
  }

  /**
   * Encodes the parameters for use in an LDAP filter and formats them into it.
   */
  public static String getFormattedFilter(String filter, Object[] params) {
    // Each parameter is turned into text with toString, so none may be null. Each is then
    // filter-escaped so that *, ( and ) match literally; for example, a*b becomes a\2ab.
    // MessageFormat then fills {0}, {1} and so on, and it treats single quotes in the pattern as
    // quoting.
    Object[] encodedParams = new String[params.length];
    for (int i = 0; i < params.length; i++) {
      encodedParams[i] = LdapEncoder.filterEncode(params[i].toString());
    }
    return MessageFormat.format(filter, encodedParams);
  }
}
