/*
 * Authenticates users against a credential checker that lives inside a separate web application. A
 * lifecycle listener loads the checker class through that webapp's class loader when it starts and
 * clears the three shared static fields when it stops. getUserInfo hands out a per-user credential
 * whose check reflectively calls the checker's validate method under that loader and keeps the
 * returned role list for the user info. A failed login throws rather than returning false, and any
 * call made while the webapp is stopped fails its state check.
 */
package com.wellerix.nav.auth;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.lang.reflect.Method;
import java.util.List;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.jaas.spi.AbstractLoginModule;
import org.eclipse.jetty.jaas.spi.UserInfo;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.security.Credential;
import org.eclipse.jetty.webapp.WebAppContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom LoginModule used to integrate with Cloudera Manager. Credentials are checked
 * by a checker class loaded through the nav-service webapp's class loader, which is
 * made available by the NavServiceListener class as part of the webapp's life cycle.
 *
 * If the listener has not set things up, an exception will be thrown at
 * authentication time.
 */
public class CmLoginModule extends AbstractLoginModule {

  private static final Logger LOG = LoggerFactory.getLogger(CmLoginModule.class);

  /**
   * These three fields are written only by the listener and read by login threads; volatile makes
   * each write visible there, and the state checks require all three to be non-null.
   */
  private static volatile ClassLoader appClassLoader;
  private static volatile Object credentialChecker;
  private static volatile Method checkMethod;

  public static class NavServiceListener extends AbstractLifeCycle.AbstractLifeCycleListener {

    private final WebAppContext navService;

    public NavServiceListener(WebAppContext navService) {
      this.navService = navService;
    }

    @Override
    public void lifeCycleStarted(LifeCycle event) {
      LOG.debug("Starting nav-service, initializing auth check state.");
      try {
        // The checker class is loaded through the webapp's own loader, not this module's, so it
        // resolves against the webapp's classes.
        appClassLoader = navService.getClassLoader();
        credentialChecker = appClassLoader.loadClass(
            "com.wellerix.nav.server.CmCredentialChecker").newInstance();

        checkMethod = credentialChecker.getClass().getMethod("validate",
            String.class, String.class);
      } catch (Exception e) {
        // A failure can leave the fields partly set, for example a loader with a null method,
        // which the state checks still reject.
        LOG.error("Failed to initialize CM login module.", e);
      }
    }

    @Override
    public void lifeCycleStopping(LifeCycle event) {
      LOG.debug("Stopping nav-service, clearing auth check state.");
      // After clearing, getUserInfo and check fail their state checks instead of using classes
      // from a stopped webapp.
      appClassLoader = null;
      credentialChecker = null;
      checkMethod = null;
    }

  }

  @Override
  public UserInfo getUserInfo(String username) {
    Preconditions.checkState(appClassLoader != null &&
        credentialChecker != null &&
        checkMethod != null,
        "nav-service application is not running - CM auth unavailable.");
    return new CmUserInfo(username);
  }

  @Override
  public boolean login() throws LoginException {
    // Turns a false result into FailedLoginException, because under JAAS a false login means the
    // module is ignored rather than failed.
    if (!super.login()) {
      throw new FailedLoginException();
    }
    return true;
  }

  private static class CmUserInfo extends UserInfo {

    public CmUserInfo(String username) {
      // Roles are null here because they are only known after check succeeds; getRoleNames reads
      // them from the credential instead.
      super(username, new CmCredential(username), null);
    }

    @Override
    public List<String> getRoleNames() {
      return ((CmCredential)getCredential()).getRoleNames();
    }

  }

  @SuppressWarnings("unchecked")
  private static class CmCredential extends Credential {

    private final String username;
    private List<String> roles;

    CmCredential(String username) {
      this.username = username;
    }

    @Override
    public boolean check(Object credential) {
      // Each volatile field is read once into a local, so a concurrent stop cannot null one
      // between the state check and the invoke.
      ClassLoader classLoader = appClassLoader;
      Object checker = credentialChecker;
      Method method = checkMethod;
      Preconditions.checkState(classLoader != null &&
          checker != null &&
          method != null,
          "nav-service application is not running - CM auth unavailable.");

      // Credentials of any other type, such as a char array, are rejected without calling the
      // checker.
      if (!(credential instanceof String)) {
        return false;
      }

      ClassLoader current = Thread.currentThread().getContextClassLoader();
      // The checker runs with the webapp's loader as context loader, and the finally block
      // restores the caller's loader even when invoke throws.
      Thread.currentThread().setContextClassLoader(classLoader);
      try {
        try {
          // A null list from validate means the credentials were rejected; any non-null list, even
          // an empty one, means success with those roles.
          roles = (List<String>)method.invoke(checker, username, credential);
          if (roles == null) {
            LOG.debug("Authentication for user {} failed.", username);
          }
        } catch (Exception e) {
          LOG.error("Error invoking CM credential checker.", e);
          // Errors from the checker are rethrown unchecked rather than reported as a wrong
          // password.
          throw Throwables.propagate(e);
        }
      } finally {
        Thread.currentThread().setContextClassLoader(current);
      }
      return (roles != null);
    }

    public List<String> getRoleNames() {
      return roles;
    }

  };

}
