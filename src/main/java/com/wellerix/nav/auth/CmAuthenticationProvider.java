/*
 * Checks a username and password by logging into the CM API with those same credentials and
 * fetching that user's record. Access is granted only when the user holds ROLE_ADMIN or
 * ROLE_NAVIGATOR_ADMIN. authenticate calls isValidCmUser and turns connection failures into
 * AuthenticationServiceException and a rejected or non-admin user into BadCredentialsException. A
 * success yields a NavigatorUser with the full-administrator authorities, plus the
 * full-administrator Role loaded through RoleDAO. The CM URL is read from the options on every
 * call, and the trust manager provider is handed to each CM client.
 */
package com.wellerix.nav.auth;

import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.wellerix.nav.persistence.relational.dao.impl.RoleDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Set;

import javax.sql.DataSource;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.NotAuthorizedException;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * This authenticator validates the user against CM.
 */
public class CmAuthenticationProvider implements AuthenticationProvider {
  private static Logger LOG =
      LoggerFactory.getLogger(CmAuthenticationProvider.class);

  private NavOptions options;
  private RoleDAO roleDAO;
  /**
   * Null when the two-argument constructor is used; it is passed as-is to every CmApiClient.
   */
  private TrustManagerProvider trustManagerProvider;

  public CmAuthenticationProvider(NavOptions options, DataSource dataSource) {
    this(options, dataSource, null);
  }

  public CmAuthenticationProvider(NavOptions options, DataSource dataSource,
      TrustManagerProvider trustManagerProvider) {
    this.options = options;
    this.roleDAO = new RoleDAOImpl(dataSource);
    this.trustManagerProvider = trustManagerProvider;
  }

  @Override
  public Authentication authenticate(Authentication authentication)
      throws AuthenticationException {
    String name = authentication.getName();
    String password = authentication.getCredentials().toString();
    String url = options.getCmUrl();
    boolean isValidCmUser;
    try {
      isValidCmUser = isValidCmUser(url, name, password);
    } catch (IOException e) {
      throw new AuthenticationServiceException("Unable to connect to url: " + url, e);
    } catch (ClientErrorException e) {
      if (e.getCause() instanceof Fault &&
          e.getCause().getCause() instanceof IOException) {
        throw new AuthenticationServiceException("Unable to connect to url: " + url, e);
      } else {
        throw e;
      }
    }
    if (isValidCmUser) {
      LOG.debug("User {} is a valid CM user with Navigator admin privilege.", name);
      // All valid CM users are given the full admin role
      NavigatorUser user = new NavigatorUser(name, password, true,
          true, true, true, UserRole.ROLE_FULL_ADMINISTRATOR.getGrantedAuthorities());
      // The Role is read from the database on every successful login, while the granted
      // authorities come from the UserRole enum.
      Role fullAdmin = roleDAO.getRole(UserRole.ROLE_FULL_ADMINISTRATOR.getName());
      user.setRoles(ImmutableList.of(fullAdmin));

      // The principal is the NavigatorUser and the raw password is kept as the credentials.
      return new UsernamePasswordAuthenticationToken(user, password,
          UserRole.ROLE_FULL_ADMINISTRATOR.getGrantedAuthorities());
    } else {
      throw new BadCredentialsException(
        "CM authentication failed for user: " + name);
    }
  }

  @Override
  public boolean supports(Class<?> authentication) {
    // Exact class comparison, so subclasses of UsernamePasswordAuthenticationToken are not
    // accepted.
    return authentication == UsernamePasswordAuthenticationToken.class;
  }

  private boolean isValidCmUser(String cmUrl, String username, String password)
      throws IOException {
    // Throws IllegalStateException when no CM URL is configured. This happens outside the try
    // block, so it escapes authenticate unchanged.
    Preconditions.checkState(cmUrl != null);
    // The client is opened with the user's own credentials, so a successful getUser call also
    // proves the password is correct.
    CmApiClient cmApiClient = new CmApiClient(cmUrl, username, password, "",
        trustManagerProvider);
    try {
      ApiUser2 user = cmApiClient.getUser(username);
      Set<ApiAuthRoleRef> userRoles = user.getAuthRoles();
      // A null role set is treated like an empty one and ends in false.
      if (userRoles != null) {
        for (ApiAuthRoleRef role : userRoles) {
          LOG.debug("CM user {} has {} role.", username, role.getName());
          // Either ROLE_ADMIN or ROLE_NAVIGATOR_ADMIN grants Navigator admin privilege.
          if (role.getName().equals("ROLE_ADMIN") ||
              role.getName().equals("ROLE_NAVIGATOR_ADMIN")) {
            return true;
          }
        }
      }
      return false;
    } catch (NotAuthorizedException nae) {
      LOG.debug("Authorization error when calling CM api", nae);
      return false;
    } catch (Exception e) {
      LOG.debug("Unknown error when calling CM api", e);
      // Any other failure is rethrown, wrapped in an unchecked exception when it is checked.
      throw Throwables.propagate(e);
    } finally {
      // Runs on every path, including the early return of true, so the client is always closed.
      IOUtils.closeQuietly(cmApiClient);
    }
  }
}
