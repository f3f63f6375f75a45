/*
 * A login module that accepts any credential for any username and gives every user exactly one
 * role, NAV_USER; its credential check always returns true.
 */
package com.wellerix.nav.auth;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jetty.jaas.spi.AbstractLoginModule;
import org.eclipse.jetty.jaas.spi.UserInfo;
import org.eclipse.jetty.util.security.Credential;

/**
 * Implements a Jetty LoginModule that allows all users to authenticate successfully,
 * granting them the NAV_USER role.
 */
public class NavLoginModule extends AbstractLoginModule {

  public static final String NAV_USER_ROLE = "NAV_USER";

  private static final Credential ALWAYS_SUCCESS = new Credential() {
    @Override
    public boolean check(Object credentials) {
      return true;
    }
  };

  private static final List<String> NAV_USER_ROLE_LIST;

  static {
    // A fixed-size single-element list that is shared by every UserInfo built here.
    NAV_USER_ROLE_LIST = Arrays.asList(new String[] { NAV_USER_ROLE });
  }

  @Override
  public UserInfo getUserInfo(String username) {
    return new UserInfo(username, ALWAYS_SUCCESS, NAV_USER_ROLE_LIST);
  }

}
