package com.wellerix.nav.utils;

import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Set;

import org.javatuples.Pair;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;

/**
 * The signed-in user of the current request, and the Kerberos login the server uses towards a
 * cluster's services.
 */
public final class SecurityUtil {

  private SecurityUtil() {
  }

  /**
   * @return the signed-in user, or null when the request has none
   */
  public static User getLoggedInUser() {
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    return auth != null && auth.getPrincipal() instanceof User ? (User) auth.getPrincipal() : null;
  }

  /**
   * True when the signed-in user holds every authority of the full administrator role.
   */
  public static boolean isAdminUser() {
    return getAuthorities().containsAll(UserRole.ROLE_FULL_ADMINISTRATOR.getAuthorities());
  }

  public static boolean hasAnyAuthority(Set<String> authorities) {
    return !Collections.disjoint(getAuthorities(), authorities);
  }

  /**
   * The principal and keytab to reach a service with: none for an unsecured service; else the
   * ones configured for the service (nav.kerberos.[service.]principal/keytab), else the
   * principal the cluster manager gives for the cluster with the keytab it gave.
   */
  public static Pair<String, byte[]> getPrincipalAndKeytab(CmApiClient client,
      NavOptions options, boolean isSecure, String clusterName, String serviceName,
      byte[] cmKeytab) {
    if (!isSecure) {
      return Pair.with(null, null);
    }
    String principal = options.getKerberosPrincipal(serviceName);
    if (principal != null) {
      try {
        return Pair.with(principal,
            Files.readAllBytes(new File(options.getKerberosKeytab(serviceName)).toPath()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    principal = client.getKerberosPrincipals().get(clusterName);
    Preconditions.checkState(principal != null && cmKeytab != null,
        "No Kerberos principal and keytab for service %s of cluster %s.", serviceName,
        clusterName);
    return Pair.with(principal, cmKeytab);
  }

  private static Set<String> getAuthorities() {
    Set<String> names = Sets.newHashSet();
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    if (auth != null) {
      for (GrantedAuthority a : auth.getAuthorities()) {
        names.add(a.getAuthority());
      }
    }
    return names;
  }
}
