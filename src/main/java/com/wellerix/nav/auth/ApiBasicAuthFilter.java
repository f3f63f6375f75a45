/*
 * Rejects requests that carry the NMS-No-Basic-Auth header and are not yet authenticated,
 * answering 403 with a JSON error body. Every other request goes down the filter chain unchanged.
 * The decision reads the authentication already in the security context, so this filter sees a
 * logged-in user only if it runs after whatever fills that context. Jackson builds the error body
 * from the nested UserNotAuthError through its two getters.
 */
package com.wellerix.nav.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class ApiBasicAuthFilter extends GenericFilterBean {
  /**
   * Header to identify a request as not submitted through a browser. The presence of it
   * basically means "do not use basic authentication to authenticate this" since most
   * web browsers will be configured to send basic auth headers upon request.
   */
  public static final String NO_BASIC_AUTH_HEADER = "NMS-No-Basic-Auth";

  private final ObjectMapper mapper = new ObjectMapper();

  ApiBasicAuthFilter() {}

  @Override
  public void doFilter(ServletRequest request, ServletResponse response,
      FilterChain chain)
      throws IOException, ServletException {

    HttpServletRequest req = (HttpServletRequest) request;
    Authentication auth = SecurityContextHolder.getContext().getAuthentication();
    // A token that is present but not authenticated counts the same as no token at all.
    boolean isAuthenticated = auth != null && auth.isAuthenticated();
    // Only the header's presence is checked, so any value, even an empty one, selects the
    // rejection path.
    boolean noBasicAuth = req.getHeader(NO_BASIC_AUTH_HEADER) != null;

    // Example: header present and no login gives 403 with JSON. Header absent and no login
    // continues the chain, leaving later handlers to issue any challenge.
    if (noBasicAuth && !isAuthenticated) {
      String message = mapper.writeValueAsString(new UserNotAuthError());
      HttpServletResponse httpResponse = (HttpServletResponse) response;

      httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
      httpResponse.setContentType("application/json; charset=UTF-8");
      ServletOutputStream os = httpResponse.getOutputStream();
      os.print(message);
      os.flush();
    } else {
      chain.doFilter(request, response);
    }
  }

  /**
   * Serialized as an object with message and errorCode properties. Jackson reaches the private
   * fields only through the public getters.
   */
  private static class UserNotAuthError {
    private final String message;
    private final String errorCode;

    UserNotAuthError() {
      this.message = "Request is not authenticated, please log in.";
      this.errorCode = "USER_NOT_LOGGED_IN";
    }

    public String getMessage() {
      return message;
    }

    public String getErrorCode() {
      return errorCode;
    }
  }

}
