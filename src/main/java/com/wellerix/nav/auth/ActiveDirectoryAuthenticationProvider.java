/*
 * Authenticates users against Active Directory by wrapping Spring's
 * ActiveDirectoryLdapAuthenticationProvider. The wrapped provider is built once in the constructor
 * from the NT domain and LDAP URL in the LDAP options. Both authenticate and supports forward
 * straight to it. A NavUserDetailsContextMapper built from the same options and data source is
 * attached to it, so successful lookups are turned into the application's own user details.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.LdapOptions;
import com.wellerix.nav.server.NavOptions;

import javax.sql.DataSource;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.authentication.AbstractLdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.ad.ActiveDirectoryLdapAuthenticationProvider;

/**
 * Spring active Directory authentication provider for authenticating against
 * an Active Directory server
 */
public class ActiveDirectoryAuthenticationProvider implements AuthenticationProvider {
  private final AbstractLdapAuthenticationProvider adAuthProvider;
  private final NavUserDetailsContextMapper ctxMapper;

  public ActiveDirectoryAuthenticationProvider(NavOptions options,
                                               DataSource dataSource) {
    ctxMapper = new NavUserDetailsContextMapper(dataSource, options);
    LdapOptions ldapOptions = options.getLdapOptions();
    String ntDomain = ldapOptions.getNtDomain();
    String ldapUrl = ldapOptions.getLdapUrl();
    adAuthProvider = new ActiveDirectoryLdapAuthenticationProvider(ntDomain,
        ldapUrl);

    // Installed before any authenticate call. Without it the wrapped provider would map results
    // with Spring's default mapper instead of the application's user mapping.
    adAuthProvider.setUserDetailsContextMapper(ctxMapper);
  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    return adAuthProvider.authenticate(authentication);
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return adAuthProvider.supports(authentication);
  }

}
