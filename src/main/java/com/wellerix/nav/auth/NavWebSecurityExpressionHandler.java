/*
 * Gives Spring web security expressions a custom root that adds permitAllIfNotSAML to the standard
 * web expressions. The handler builds a new root each time one is requested. It copies the
 * permission evaluator, trust resolver and role hierarchy into the root and passes in the injected
 * options so the root can read the SAML settings.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Strings;

import javax.inject.Inject;

import org.springframework.security.access.expression.SecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.FilterInvocation;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;
import org.springframework.security.web.access.expression.WebSecurityExpressionRoot;

public class NavWebSecurityExpressionHandler extends
    DefaultWebSecurityExpressionHandler {

  @Inject
  private NavOptions options;
  /**
   * The resolver is kept here as well as in the base class, so new roots get whatever resolver
   * setTrustResolver last set.
   */
  private AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();

  @Override
  protected SecurityExpressionOperations createSecurityExpressionRoot(
      Authentication authentication, FilterInvocation fi) {
    NavWebSecurityExpression root =
        new NavWebSecurityExpression(authentication, fi, options);
    root.setPermissionEvaluator(getPermissionEvaluator());
    root.setTrustResolver(trustResolver);
    root.setRoleHierarchy(getRoleHierarchy());
    return root;
  }

  @Override
  public void setTrustResolver(AuthenticationTrustResolver trustResolver) {
    this.trustResolver = trustResolver;
    super.setTrustResolver(trustResolver);
  }

  static private class NavWebSecurityExpression extends
      WebSecurityExpressionRoot {
    private final NavOptions options;
    private final boolean isSAML;

    public NavWebSecurityExpression(Authentication authentication,
        FilterInvocation fi, NavOptions options) {

      super(authentication, fi);
      this.options = options;
      // With CM_ONLY backend order, the SAML settings are ignored and permitAllIfNotSAML behaves
      // like permitAll.
      isSAML =
          options.getExternalAuthType() == NavOptions.ExternalAuthType.SAML
              && options.getAuthBackendOrder() != NavOptions.AuthBackendOrder.CM_ONLY;
    }

    /**
     * The login URL is read from the options on every call, while isSAML is fixed when the root is
     * created.
     */
    public boolean permitAllIfNotSAML() {
      boolean isIdpSsoUrlEmpty =
          Strings.isNullOrEmpty(options.getSAMLOptions().getSamlLoginUrl());
      return isSAML
          ? isIdpSsoUrlEmpty ? false : permitAll() // If saml is enabled then we only allow permitAll() if saml_login_url is not empty
          : permitAll();
    }
  }

}
