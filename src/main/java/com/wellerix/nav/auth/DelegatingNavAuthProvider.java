/*
 * Routes each login attempt through a Spring ProviderManager. Its provider list is built on the
 * first call from the configured backend order and external auth type, then reused for all later
 * calls. The external provider is a newly built LDAP or Active Directory provider, or the injected
 * SAML provider. The CM provider is always constructed but is added only when the order includes
 * CM. Attempts ending in an AuthenticationException are audited as failures and successes as
 * successes, while any other exception is logged and rethrown as AuthenticationServiceException
 * without an audit record.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.AuditLogger;
import com.wellerix.nav.audit.AuditEventType;
import com.wellerix.nav.audit.AuditMessage;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import javax.inject.Inject;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml.SAMLAuthenticationProvider;
import org.springframework.security.saml.SAMLAuthenticationToken;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Based on the user's choice for authenticator precedence as well as
 * the external auth mechanism configured, pick the right auth provider
 */
public class DelegatingNavAuthProvider implements AuthenticationProvider {
  private static final Logger LOG =
      LoggerFactory.getLogger(DelegatingNavAuthProvider.class);

  /**
   * Null until the first authenticate call. After that it reflects the options as they were at
   * that moment.
   */
  private ProviderManager providerManager;

  @Inject
  private NavOptions navOptions;
  @Inject
  private DataSource dataSource;
  @Inject
  private SAMLAuthenticationProvider samlAuthenticationProvider;
  @Inject
  TrustManagerProvider trustManagerProvider;


  /**
   * Synchronized so the lazy build happens only once; this also makes every authentication through
   * this instance run one at a time.
   */
  public synchronized Authentication authenticate(Authentication authentication)
    throws AuthenticationException {

    try {
      if (providerManager == null) {
        providerManager = getProviderManager();
      }
      Authentication auth = providerManager.authenticate(authentication);
      // The audit uses the incoming token, not the authenticated result.
      this.generateAudit(authentication, true);
      return auth;
    } catch (AuthenticationException ae) {
      this.generateAudit(authentication, false);
      throw ae;
    } catch (Exception ex) {
      String msg = "External Authentication Service threw exception during" +
                   " authentication process.";
      LOG.error(msg, ex);
      throw new AuthenticationServiceException(msg, ex);
    }
  }

  private void generateAudit(Authentication authentication, boolean authSuccess) {

    // The principal is cast to String, so the incoming token must carry the username as a plain
    // string.
    String username = (String) authentication.getPrincipal();
    final Optional<String> ipAddress = getIpAddress(authentication);

    // A record is written only when both an address and a non-empty username exist. For example, a
    // token without web details produces no audit.
    if (ipAddress.isPresent() && Strings.emptyToNull(username) != null) {
      // create auth audit event
      AuditMessage authAudit = new AuditMessage(AuditEventType.AUTHENTICATION,
              authSuccess ? "authenticationSuccess" : "authenticationFailed", "","",
              ipAddress.get(), null, String.valueOf(authSuccess));
      authAudit.setUsername(username);
      AuditLogger.log(authAudit);
    }
  }

  private Optional<String> getIpAddress(Authentication authentication) {
    // The details are cast to WebAuthenticationDetails. Null details give an absent Optional.
    WebAuthenticationDetails details = (WebAuthenticationDetails) authentication
            .getDetails();

    return Optional.fromNullable(details != null ? details.getRemoteAddress() : null);
  }

  private ProviderManager getProviderManager() {
    List<AuthenticationProvider> providers = Lists.newLinkedList();
    NavOptions.AuthBackendOrder authOrder = navOptions.getAuthBackendOrder();

    CmAuthenticationProvider cmAuthenticationProvider =
        new CmAuthenticationProvider(navOptions, dataSource, trustManagerProvider);

    // Example: EXTERNAL_THEN_CM gives the list [external, CM]. ProviderManager tries the providers
    // in list order and asks the next one after an ordinary failure such as bad credentials.
    if (NavOptions.AuthBackendOrder.CM_ONLY.equals(authOrder)) {
      providers.add(cmAuthenticationProvider);
    } else if (NavOptions.AuthBackendOrder.EXTERNAL_ONLY.equals(authOrder)) {
      providers.add(getExternalAuthProvider());
    } else if (NavOptions.AuthBackendOrder.EXTERNAL_THEN_CM.equals(authOrder)) {
      providers.add(getExternalAuthProvider());
      providers.add(cmAuthenticationProvider);
    } else if (NavOptions.AuthBackendOrder.CM_THEN_EXTERNAL.equals(authOrder)) {
      providers.add(cmAuthenticationProvider);
      providers.add(getExternalAuthProvider());
    } else {
      // An unknown or null order throws on the first login. Because providerManager stays null,
      // the build is attempted again on the next call.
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
    } else if (NavOptions.ExternalAuthType.SAML.equals(externalAuthType)) {
      // The SAML provider is the shared injected instance, unlike the LDAP and AD providers, which
      // are created fresh here.
      return samlAuthenticationProvider;
    } else {
      throw new AuthenticationServiceException(
        "Invalid external authentication type: " + externalAuthType);
    }
  }

  public boolean supports(Class<?> authentication) {
    // Exact class comparison against the two accepted token types.
    return authentication == UsernamePasswordAuthenticationToken.class ||
           authentication == SAMLAuthenticationToken.class;
  }
}
