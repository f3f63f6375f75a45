/*
 * Authenticates username/password tokens by handing them to a Spring ProviderManager that is built
 * on the first call and cached. The injected backend order decides which backends go into the
 * manager and in what sequence. The external type decides whether the external backend is LDAP or
 * Active Directory.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Authentication provider that validates user credentials based on the configured backend
 * options.
 */
public class NavAuthenticationProvider implements AuthenticationProvider {

  /**
   * Null until the first authenticate call builds it. The method is synchronized, so only one
   * thread builds it.
   */
  private ProviderManager providerManager;

  @Inject
  private NavOptions navOptions;
  @Inject
  private DataSource dataSource;

  @Override
  public synchronized Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    // If building throws, the field stays null and the next call tries again.
    if (providerManager == null) {
      providerManager = getProviderManager();
    }
    return providerManager.authenticate(authentication);
  }

  private ProviderManager getProviderManager() {
    // List order is the order in which ProviderManager tries the backends. For example,
    // EXTERNAL_THEN_CM tries the external backend first and then the CM backend.
    List<AuthenticationProvider> providers = Lists.newLinkedList();

    NavOptions.AuthBackendOrder authOrder = navOptions.getAuthBackendOrder();
    if (NavOptions.AuthBackendOrder.CM_ONLY.equals(authOrder)) {
      providers.add(new CmAuthenticationProvider(navOptions, dataSource));
    } else if (NavOptions.AuthBackendOrder.EXTERNAL_ONLY.equals(authOrder)) {
      providers.add(getExternalAuthProvider());
    } else if (NavOptions.AuthBackendOrder.EXTERNAL_THEN_CM.equals(authOrder)) {
      providers.add(getExternalAuthProvider());
      providers.add(new CmAuthenticationProvider(navOptions, dataSource));
    } else if (NavOptions.AuthBackendOrder.CM_THEN_EXTERNAL.equals(authOrder)) {
      providers.add(new CmAuthenticationProvider(navOptions, dataSource));
      providers.add(getExternalAuthProvider());
    } else {
      // A null order also lands here, because equals on a constant with a null argument returns
      // false.
      throw new AuthenticationServiceException("Invalid authentication order: " + authOrder);
    }

    return new ProviderManager(providers);
  }

  private AuthenticationProvider getExternalAuthProvider() {
    NavOptions.ExternalAuthType externalAuthType = navOptions.getExternalAuthType();
    if (NavOptions.ExternalAuthType.LDAP.equals(externalAuthType)) {
      return new LdapAuthenticationProvider(navOptions, dataSource);
    } else if (NavOptions.ExternalAuthType.ACTIVE_DIRECTORY.equals(externalAuthType)) {
      return new ActiveDirectoryAuthenticationProvider(navOptions, dataSource);
    } else {
      // A null type also reaches this branch, so it fails the build in the same way.
      throw new AuthenticationServiceException("Invalid external authentication type: " +
        externalAuthType);
    }
  }

  @Override
  public boolean supports(Class<?> authentication) {
    // Only an exact class match counts, so subclasses of the token are reported as unsupported.
    return authentication == UsernamePasswordAuthenticationToken.class;
  }
}
