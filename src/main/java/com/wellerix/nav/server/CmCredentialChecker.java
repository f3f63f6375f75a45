package com.wellerix.nav.server;

import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.nav.cm.CmApiClient;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.ws.rs.NotAuthorizedException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks credentials against the cluster manager for auth.CmLoginModule, which loads this class by
 * name through the nav-service webapp's class loader and calls validate with that loader as the
 * context class loader, so the webapp's JNDI entry nav/NavOptions names the CM server.
 */
public class CmCredentialChecker {

  private static final Logger LOG = LoggerFactory.getLogger(CmCredentialChecker.class);

  /**
   * Returns the user's CM role names, or null when CM rejects the credentials.
   */
  public List<String> validate(String username, String password)
      throws IOException, NamingException {
    NavOptions options =
        (NavOptions) new InitialContext().lookup(NavOptions.JNDI_NAV_OPTIONS_KEY);
    CmApiClient cmApiClient = new CmApiClient(options.getCmUrl(), username, password, "");
    try {
      List<String> roles = Lists.newArrayList();
      Set<ApiAuthRoleRef> authRoles = cmApiClient.getUser(username).getAuthRoles();
      if (authRoles != null) {
        for (ApiAuthRoleRef role : authRoles) {
          roles.add(role.getName());
        }
      }
      return roles;
    } catch (NotAuthorizedException nae) {
      LOG.debug("CM rejected the credentials of user {}.", username);
      return null;
    } finally {
      IOUtils.closeQuietly(cmApiClient);
    }
  }
}
