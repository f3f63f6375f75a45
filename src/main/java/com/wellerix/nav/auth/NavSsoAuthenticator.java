/*
 * Wraps another Jetty authenticator and caches each authenticated user identity and principal in
 * the HTTP session. validateRequest returns a fixed development identity when the skip property
 * was set at construction. Otherwise it reuses the session identity while the login service still
 * validates it, and falls back to the wrapped authenticator, storing any new user that it
 * authenticates. setConfiguration must run first for the revalidation step to apply; the other
 * overrides delegate to the wrapped authenticator.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.NavConstants;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.security.Authenticator;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.ServerAuthException;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.security.authentication.DeferredAuthentication;
import org.eclipse.jetty.security.authentication.LoginAuthenticator;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.UserIdentity;

/**
 * Wrapper for a Jetty authenticator that avoids running authentication logic for
 * already authenticated users.
 *
 * The authenticated user identity is kept in the session, and the wrapped
 * authenticator is only invoked when no valid identity is found there. When the
 * "nav.dev.skipAuth" system property is set, every request is authenticated as an
 * internal development user.
 */
public class NavSsoAuthenticator extends LoginAuthenticator {

  private final Authenticator realAuth;
  private final UserAuthentication fakeAuth;
  private LoginService loginService;

  public NavSsoAuthenticator(Authenticator realAuth) {
    this.realAuth = realAuth;
    // The system property is read only once here, so changing it later has no effect on an
    // existing instance.
    if (Boolean.getBoolean("nav.dev.skipAuth")) {
      Subject subject = new Subject();
      UserIdentity user = new DefaultUserIdentity(subject, new InternalUser(),
        new String[] { NavLoginModule.NAV_USER_ROLE });
      this.fakeAuth = new UserAuthentication(realAuth.getAuthMethod(), user);
    } else {
      this.fakeAuth = null;
    }
  }

  @Override
  public String getAuthMethod() {
    return realAuth.getAuthMethod();
  }

  @Override
  public Authentication validateRequest(ServletRequest req, ServletResponse res,
      boolean mandatory) throws ServerAuthException {
    HttpServletRequest httpReq = (HttpServletRequest)req;
    // Passing false means no session is created just to look up a cached identity.
    HttpSession session = httpReq.getSession(false);
    Authentication ret;
    UserIdentity user = null;

    if (fakeAuth != null) {
      return fakeAuth;
    }

    if (session != null) {
      synchronized (session) {
        user = (UserIdentity) session.getAttribute(NavConstants.USER_IDENTITY_KEY);
      }
    }
    // With no login service configured, a cached identity is reused without revalidation; an
    // invalid one has both keys removed, so the wrapped authenticator runs again.
    if (user != null && loginService != null && !loginService.validate(user)) {
      // User is no longer valid.
      user = null;
      synchronized (session) {
        session.removeAttribute(NavConstants.USER_IDENTITY_KEY);
        session.removeAttribute(NavConstants.PRINCIPAL_KEY);
      }
    }
    if (user == null) {
      ret = realAuth.validateRequest(req, res, mandatory);
      if (ret instanceof UserAuthentication) {
        // The session is fetched again because the wrapped authenticator may have created one; if
        // there is still none, nothing is cached and the next request authenticates again.
        session = httpReq.getSession(false);
        user = ((UserAuthentication)ret).getUserIdentity();
        if (session != null) {
          synchronized (session) {
            session.setAttribute(NavConstants.USER_IDENTITY_KEY, user);
            session.setAttribute(NavConstants.PRINCIPAL_KEY, user.getUserPrincipal());
          }
        }
      } else if (ret instanceof DeferredAuthentication) {
        // The deferred result is rewrapped around this wrapper, so a later deferred login goes
        // through this class and has its identity cached.
        ret = new DeferredAuthentication(this);
      }
    } else {
      // A cached identity is reported under the wrapped authenticator's method name.
      ret = new UserAuthentication(realAuth.getAuthMethod(), user);
    }
    return ret;
  }

  @Override
  public boolean secureResponse(ServletRequest request, ServletResponse response,
      boolean mandatory, Authentication.User validatedUser) throws ServerAuthException {
    return realAuth.secureResponse(request, response, mandatory, validatedUser);
  }

  @Override
  public void setConfiguration(Authenticator.AuthConfiguration configuration) {
    realAuth.setConfiguration(configuration);
    this.loginService = configuration.getLoginService();
  }

  @Override
  public UserIdentity login(String username, Object password, ServletRequest request) {
    // This assumes the wrapped authenticator is a LoginAuthenticator; any other kind fails this
    // cast with ClassCastException.
    return ((LoginAuthenticator)realAuth).login(username, password, request);
  }

  private static class InternalUser implements Principal {
    @Override
    public String getName() {
      return "Nav-DEV";
    }
  }

}
