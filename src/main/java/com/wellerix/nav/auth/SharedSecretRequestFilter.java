package com.wellerix.nav.auth;

import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet filter that rejects requests that do not have a specific header matching a given
 * secret.
 * Used to secure requests to the built-in Solr.
 */
public class SharedSecretRequestFilter implements Filter {

  private String secret;
  private NavOptions conf;

  @Override
  public void destroy() { }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest httpReq = (HttpServletRequest)request;
    // A missing header gives null, which never equals the secret, so such requests are refused.
    // When the Solr secret is disabled in the options, every request passes through.
    if (conf.isSolrSecretEnabled() &&
        !secret.equals(httpReq.getHeader("Navigator-Shared-Secret"))) {
      HttpServletResponse httpResp = (HttpServletResponse)response;
      // The chain is not called, so a refused request never reaches Solr.
      httpResp.sendError(HttpServletResponse.SC_FORBIDDEN);
    } else {
      chain.doFilter(request, response);
    }
  }

  @Override
  public void init(FilterConfig filterConfig) {
    // Have to use JNDI because the filter is instantiated by Jetty, before the app
    // context has necessarily been initialized (say, via a listener).
    try {
      InitialContext env = new InitialContext();
      // Both names are bound by NavServer as Jetty EnvEntry objects. If either lookup fails, init
      // throws and the filter does not start.
      this.secret = (String)env.lookup("java:comp/env/nav/solr/secret");
      this.conf = (NavOptions)env.lookup("java:comp/env/nav/NavOptions");
    } catch (NamingException ne) {
      throw Throwables.propagate(ne);
    }
  }
}
