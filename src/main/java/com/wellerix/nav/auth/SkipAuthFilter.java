/*
 * When the dev skip-auth option is on, each request gets a session whose security context holds a
 * pre-authenticated full administrator, and the full-administrator role is loaded from the
 * database. The request then continues down the chain whether or not the option is set.
 */
package com.wellerix.nav.auth;

import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.persistence.relational.dao.RoleDAO;
import com.wellerix.nav.persistence.relational.dao.impl.RoleDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.web.filter.GenericFilterBean;

public class SkipAuthFilter extends GenericFilterBean {

  @Inject
  NavOptions navOptions;

  @Inject
  DataSource dataSource;

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    // The option is read on every request, so changing it needs no filter rebuild.
    if (navOptions.getDevOptions().skipAuth()) {
      String userName = "admin(skipAuth)";
      NavigatorUser user = new NavigatorUser(userName, "", true, true, true, true,
          UserRole.ROLE_FULL_ADMINISTRATOR.getGrantedAuthorities());
      RoleDAO roleDAO = new RoleDAOImpl(dataSource);
      // A new DAO is created on each request, so the role is read from the database every time.
      Role fullAdmin = roleDAO.getRole(UserRole.ROLE_FULL_ADMINISTRATOR.getName());
      user.setRoles(ImmutableList.of(fullAdmin));
      Authentication auth =
          new PreAuthenticatedAuthenticationToken(user, "", UserRole.ROLE_FULL_ADMINISTRATOR.getGrantedAuthorities());

      SecurityContext context = new SecurityContextImpl();
      context.setAuthentication(auth);

      HttpServletRequest httpReq = (HttpServletRequest) request;
      // getSession() creates a session if none exists, so the context can always be stored.
      HttpSession session = httpReq.getSession();
      // This is the session key that Spring Security's HttpSessionSecurityContextRepository reads
      // the context from.
      session.setAttribute("SPRING_SECURITY_CONTEXT", context);
    }
    chain.doFilter(request, response);
  }
}
