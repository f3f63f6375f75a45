/*
 * Supplies Jetty with the default authenticator for the configured auth method, wrapped in
 * NavSsoAuthenticator so that identities already stored in the session skip re-authentication.
 */
package com.wellerix.nav.auth;

import javax.servlet.ServletContext;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.DefaultAuthenticatorFactory;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Server;

/**
 * Custom Jetty authenticator factory that creates an SSO authenticator wrapping
 * the default authenticator.
 */
public class NavAuthFactory extends DefaultAuthenticatorFactory {

  @Override
  public Authenticator getAuthenticator(Server server, ServletContext context,
      Authenticator.AuthConfiguration configuration, IdentityService identityService,
      LoginService loginService) {
    Authenticator base = super.getAuthenticator(server, context, configuration,
        identityService, loginService);
    // When the default factory has no authenticator for this configuration, null is returned
    // unwrapped.
    return (base != null) ? new NavSsoAuthenticator(base) : null;
  }

}
