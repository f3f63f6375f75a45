// Replacement for the maker's shared server utilities library, which cannot be had:
// the base of the debug pages: /  lists the links of getLinks() (sub-path -> title), /threads
// shows a dump of the server's threads.
package com.wellerix.enterprise.debug;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

public class DebugServlet extends HttpServlet {

  protected Map<String, String> getLinks() {
    Map<String, String> links = new LinkedHashMap<String, String>();
    links.put("threads", "Thread dump");
    return links;
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
    String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
    if ("/".equals(path)) {
      resp.setContentType("text/html;charset=UTF-8");
      PrintWriter out = resp.getWriter();
      out.println("<html><body><ul>");
      for (Map.Entry<String, String> link : getLinks().entrySet()) {
        out.println("<li><a href=\"" + StringEscapeUtils.escapeHtml(link.getKey()) + "\">"
            + StringEscapeUtils.escapeHtml(link.getValue()) + "</a></li>");
      }
      out.println("</ul></body></html>");
    } else if ("/threads".equals(path)) {
      resp.setContentType("text/plain;charset=UTF-8");
      PrintWriter out = resp.getWriter();
      for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
        out.print(t);
      }
    } else {
      resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }
  }
}
