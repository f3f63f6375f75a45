package com.wellerix.nav.server;

/**
 * HTTP session attribute names shared by the authentication code.
 */
public final class NavConstants {
  public static final String USER_IDENTITY_KEY = "nav.user.identity";
  public static final String PRINCIPAL_KEY = "nav.user.principal";

  private NavConstants() {
  }
}
