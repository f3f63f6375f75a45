/*
 * Renders every configuration key that starts with "nav." as an HTML form and writes submitted
 * values back into the shared configuration. init takes the options object from the servlet
 * context attribute "nav.configuration", so that attribute must be set before the servlet starts.
 * doGet picks an input widget from the type of each current value. doPost converts each submitted
 * value to the type of the existing property, sets only the values that differ, and then calls
 * doGet so the response shows the updated form.
 */
package com.wellerix.nav.debug;

import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigServlet extends HttpServlet {

  private static final Logger LOG = LoggerFactory.getLogger(ConfigServlet.class);

  /**
   * Any key containing "password", in any letter case, gets an empty text box, so its stored value
   * is never written into the page.
   */
  private static final Pattern PASSWORDS =
      Pattern.compile(".*password.*", Pattern.CASE_INSENSITIVE);

  private NavOptions conf;

  @Override
  @SuppressWarnings("unchecked")
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    // A TreeMap sorts the entries by key, so rows appear in alphabetical order whatever order
    // getKeys returns.
    Map<String, Object> confMap = Maps.newTreeMap();
    
    Iterator<String> it = conf.getConfiguration().getKeys();
    while (it.hasNext()) {
      String key = it.next();
      if (key.startsWith("nav.")) {
        confMap.put(key, conf.getConfiguration().getProperty(key));
      }
    }

    PrintWriter pw = res.getWriter();
    pw.print(
        "<html> \n" +
        "  <head><title>Navigator Configuration</title></head> \n" +
        "  <body> \n" +
        "    Navigator Configuration. Note that this list may not include  \n" +
        "    all available configuration, and that not all configuration  \n" +
        "    options support being refreshed at runtime. \n" +
        "    <br> \n" +
        "    Changes made to these options are <b>NOT</b> persisted and will \n" +
        "    not be restored if the server is restarted. \n" +
        "    <form action=\"config\" method=\"POST\"> \n" +
        "    <table border=\"0\"> \n");
    for (Map.Entry<String, Object> e : confMap.entrySet()) {
      String key = escapeHtml(e.getKey());
      pw.print(String.format(
          "<tr> %n" +
          "  <th>%s</th> %n" +
          "  <td> %n", key));
      Object value = e.getValue();
      // The key name is tested before the value type, so a password key whose value is a list or
      // boolean still gets the empty text box; for example, "nav.db.Password" does.
      if (PASSWORDS.matcher(e.getKey()).matches()) {
        pw.print(String.format(
            "<input type=\"text\" size=\"72\" name=\"%s\"> %n", key));
      } else if (value instanceof List) {
        // Each list element goes on its own line, and doPost splits on \r?\n to turn the textarea
        // back into a list.
        String listValue = Joiner.on("\n").join((List<?>)value);
        pw.print(String.format(
            "<textarea rows=\"5\" cols=\"72\" name=\"%s\">%s</textarea> %n",
            key, escapeHtml(listValue)));
      } else if (value instanceof Boolean) {
        // The two radio buttons share the key as their name, so only the checked one is submitted,
        // as "true" or "false".
        boolean checked = (boolean)value;
        pw.print(String.format(
            "<input type=\"radio\" name=\"%s\" value=\"true\" %s> Enable %n",
            key, (checked ? "checked" : "")));
        pw.print(String.format(
            "<input type=\"radio\" name=\"%s\" value=\"false\" %s> Disable %n",
            key, (checked ? "" : "checked")));
      } else {
        // Values of any other type are written with String.valueOf and escaped, so null is shown
        // as "null".
        pw.print(String.format(
            "<input type=\"text\" size=\"72\" name=\"%s\" value=\"%s\"> %n",
            key, escapeHtml(value)));
      }
      pw.print(
          "    </td> \n" +
          "  </tr> \n");
    }
    pw.print(
        "    </table> \n" +
        "    <input type=\"submit\" value=\"Save\"> \n" +
        "    </form> \n" +
        "  </body> \n" +
        "</html> \n");
  }

  // Escapes text written into HTML content or attribute values.
  private static String escapeHtml(Object value) {
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
        .replace(">", "&gt;").replace("\"", "&quot;");
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    Enumeration<String> pnames = req.getParameterNames();
    while (pnames.hasMoreElements()) {
      String param = pnames.nextElement();
      if (!param.startsWith("nav.")) {
        continue;
      }
      // Blank inputs are skipped, so an empty password box leaves the stored password as it is,
      // and the form cannot set any value to empty.
      String pvalue = Strings.nullToEmpty(req.getParameter(param)).trim();
      if (pvalue.isEmpty()) {
        continue;
      }

      // The current value decides the type of the new one; a key with no current value is stored
      // as a String.
      Object cvalue = conf.getConfiguration().getProperty(param);
      Object newValue = pvalue;
      if (cvalue instanceof List) {
        newValue = Arrays.asList(pvalue.split("\r?\n"));
      } else if (cvalue instanceof Number) {
        Long lvalue;
        try {
          lvalue = Long.parseLong(pvalue);
        } catch (NumberFormatException e) {
          LOG.warn("Ignoring non-numeric value for config {}.", param);
          continue;
        }
        // This compares long values because the stored number may be an Integer: a current Integer
        // 8080 against a parsed Long 8080 would count as different in Objects.equal.
        if (lvalue == ((Number)cvalue).longValue()) {
          // If the value hasn't changed, don't touch it.
          continue;
        }
        newValue = lvalue;
      } else if (cvalue instanceof Boolean) {
        // parseBoolean returns true only for "true" in any letter case, and false for any other
        // text.
        newValue = Boolean.parseBoolean(pvalue);
      }
      if (!Objects.equal(cvalue, newValue)) {
        LOG.info("Overriding config {} with {}.", param, newValue);
        conf.getConfiguration().setProperty(param, newValue);
      }
    }
    doGet(req, res);
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // The attribute must hold a NavOptions, or this cast throws.
    conf = (NavOptions)config.getServletContext().getAttribute("nav.configuration");
  }

}
