/*
 * Adds the current user's name, roles and authorities to the model of every view that is not a
 * redirect, taking the principal from Spring Security's context. A NavigatorUser supplies its
 * username plus a JSON string of role names and authorities; any other principal is turned into a
 * name through toString. If no name results, the request fails with 401, unless the debug_mode
 * request attribute is true. In that case a default translated name and full-administrator roles
 * are used instead.
 */
package com.wellerix.nav.core.webapp.interceptors;

import com.wellerix.nav.auth.NavigatorUser;
import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.servlet.view.RedirectView;

public class PrincipalInterceptor extends HandlerInterceptorAdapter {

  private MessageSourceAccessor i18nSourceAccessor;

  @Inject
  NavOptions navOptions;

  /**
   * Fallback JSON holding empty role and authority arrays.
   */
  private static String EMPTY_ROLES_AND_AUTHORITIES = "{\"roles\" : [], \"authorities\" : [] }";

  @Inject
  public PrincipalInterceptor(MessageSourceAccessor i18nSourceAccessor) {
    this.i18nSourceAccessor = i18nSourceAccessor;
  }

  @Override
  public void postHandle(final HttpServletRequest request, HttpServletResponse response,
      Object handler, final ModelAndView mav) throws Exception {
    // Don't add stuff to redirects
    if (!(mav.getView() instanceof RedirectView)
        && (mav.getViewName() == null || !mav.getViewName().startsWith("redirect:"))) {
      // A missing attribute counts as false.
      boolean debug = Objects.firstNonNull(
          (Boolean)request.getAttribute("com.wellerix.nav.debug_mode"), false);
      boolean authenticated = false;
      String principalName;

      // Retrieve the user from the current security context
      SecurityContext context = SecurityContextHolder.getContext();
      // Needs an authentication in the context; if there is none, this line throws
      // NullPointerException.
      Object principal = context.getAuthentication().getPrincipal();

      if (principal instanceof NavigatorUser) {
        NavigatorUser navUser = (NavigatorUser) principal;
        principalName = navUser.getUsername();
        mav.addObject("user", getRolesAndAuthoritiesJson(navUser.getRoles(),
            navUser.getAuthoritiesStr()));
      } else {
        // Any other principal is converted to a string
        principalName = principal.toString();
      }

      // principalName is null only when getUsername or toString returned null.
      if (principalName != null) {
        authenticated = true;
      } else if (!debug) {
        // Returning here skips super.postHandle and leaves principal and authenticated out of the
        // model.
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return;
      } else {
        principalName = i18nSourceAccessor.getMessage("label.username.default");
        ImmutableList<String> roles =
            ImmutableList.of(UserRole.ROLE_FULL_ADMINISTRATOR.getName());
        mav.addObject("user", getRolesStrAndAuthoritiesJson(roles,
            UserRole.ROLE_FULL_ADMINISTRATOR.getAuthorities()));
      }

      // Attach this to the model to be rendered by the templates
      mav.addObject("principal", principalName);
      mav.addObject("authenticated", authenticated);
      // True only when the configured backend order is CM_ONLY.
      mav.addObject("authenticationTypeCM", navOptions.getAuthBackendOrder()
          == NavOptions.AuthBackendOrder.CM_ONLY);
    }

    super.postHandle(request, response, handler, mav);
  }

  /**
   * Turns roles into their names in iteration order, then delegates to the JSON writer.
   */
  private String getRolesAndAuthoritiesJson(Collection<Role> roles,
      Collection<String> authorities) {
    Collection<String> rolesStr = Lists.newLinkedList();
    for (Role role : roles) {
      rolesStr.add(role.getName());
    }
    return getRolesStrAndAuthoritiesJson(rolesStr, authorities);
  }

  private String getRolesStrAndAuthoritiesJson(Collection<String> roles,
      Collection<String> authorities) {
    RolesAndAuthorities rolesAndAuthorities = new RolesAndAuthorities();
    rolesAndAuthorities.authorities = authorities;
    rolesAndAuthorities.roles = roles;
    // Writes JSON with a new ObjectMapper, so settings on any other mapper do not apply here. For
    // example, roles ["A"] and authorities ["x"] give one object holding those two arrays.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.writeValue(out, rolesAndAuthorities);
      return out.toString("UTF-8");
    } catch (IOException e) {
      // propagate always throws, wrapping the IOException in a RuntimeException if needed, so this
      // path never reaches the return below.
      Throwables.propagate(e);
    } finally {
      IOUtils.closeQuietly(out);
    }
    return EMPTY_ROLES_AND_AUTHORITIES;
  }

  private static class RolesAndAuthorities {
    @JsonProperty
    Collection<String> roles;

    @JsonProperty
    Collection<String> authorities;
  }

}
