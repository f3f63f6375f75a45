/*
 * Renders the audits page for callers with the audit read authority, but the model's page key and
 * template are the reports ones, so the audits URL and the reports view are paired here.
 */
package com.wellerix.nav.core.webapp;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AuditsController {
  @PreAuthorize("hasRole('AUTH_READ_AUDITS')")
  @RequestMapping(value = "/audits", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String get(ModelMap model) {
    model.put("page", "reports");
    return "pages/reports/main";
  }
}
