/*
 * Answers every GET by redirecting the client to the static page /login.html; other HTTP methods
 * keep the default behaviour inherited from HttpServlet.
 */
package com.wellerix.nav.debug;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Redirects login requests to the static login page.
 */
public class LoginServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(LoginServlet.class);

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws IOException {
    res.sendRedirect("/login.html");
  }
}
