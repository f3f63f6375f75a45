/*
 * Renders the page for users who hold none of the page authorities, which EntitiesController
 * redirects to.
 */
package com.wellerix.nav.core.webapp;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class UnauthorizedController {
  @RequestMapping(value = "/unauthorized", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String get(ModelMap model) {
    model.put("page", "unauthorized");
    return "pages/unauthorized";
  }
}
