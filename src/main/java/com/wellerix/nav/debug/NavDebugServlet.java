package com.wellerix.nav.debug;

import com.wellerix.enterprise.debug.DebugServlet;

import java.util.Map;

public class NavDebugServlet extends DebugServlet {

  // Overrides parent's method to add the config page.
  @Override
  protected Map<String, String> getLinks() {
    Map<String, String> links = super.getLinks();
    links.put("config", "Configuration");
    return links;
  }
}
