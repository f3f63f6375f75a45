/*
 * Answers whether a collection of granted authorities holds one whose name matches the given one.
 */
package com.wellerix.nav.auth.model;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * Checks on the authorities granted to a signed-in user.
 */
public class UserAuthorities {

  public static boolean hasAuthority(String authority,
      Collection<? extends GrantedAuthority> authorities) {
    // A null collection gives false rather than an error.
    if (authorities != null) {
      for (GrantedAuthority granted : authorities) {
        // The comparison is exact and case-sensitive.
        if (authority.equals(granted.getAuthority())) {
          return true;
        }
      }
    }
    return false;
  }
}
