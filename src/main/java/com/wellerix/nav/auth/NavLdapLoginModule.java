/*
 * An LDAP login module whose failed login throws FailedLoginException instead of returning false,
 * which the login context would otherwise ignore.
 */
package com.wellerix.nav.auth;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.jaas.spi.LdapLoginModule;

public class NavLdapLoginModule extends LdapLoginModule {

  @Override
  public boolean login() throws LoginException {
    if (!super.login()) {
      throw new FailedLoginException();
    }
    return true;
  }

}
