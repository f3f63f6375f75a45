/*
 * Toggles the nav.dev_mode setting on the shared configuration from a GET request and returns a
 * small HTML page showing the value read back. The configuration is looked up through JNDI on
 * every request.
 */
package com.wellerix.nav.debug;

import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A servlet that can be used to turn dev mode on and off.
 */
public class DevModeServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(DevModeServlet.class);

  private static final Pattern PASSWORDS = Pattern.compile(".*password.*",
      Pattern.CASE_INSENSITIVE);

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    NavOptions conf = getNavOptions();
    // BooleanUtils.toBoolean gives true only for values such as "true", "on" or "yes" in any case;
    // a missing or other value gives false, so a GET without the parameter turns dev mode off.
    boolean modeValue = BooleanUtils.toBoolean(req.getParameter("mode"));
    conf.getConfiguration().setProperty("nav.dev_mode", modeValue);
    PrintWriter pw = res.getWriter();
    // The value shown is read back from the configuration rather than echoed from the request.
    pw.print(new StringBuilder().append("<html> \n  ")
        .append("<head><title>Navigator Dev Mode</title></head> \n  <body> \n ")
        .append("Successfully set dev mode to ")
        .append(conf.getConfiguration().getProperty("nav.dev_mode"))
        .append("  </body> \n").append("</html>").toString());
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }

  /**
   * A NamingException is rethrown unchecked, so the request fails instead of acting on null
   * options.
   */
  private NavOptions getNavOptions() {
    try {
      InitialContext env = new InitialContext();
      return (NavOptions) env.lookup ( "java:comp/env/nav/NavOptions" );
    }
    catch (NamingException ne) {
      throw Throwables.propagate(ne);
    }
  }

}
