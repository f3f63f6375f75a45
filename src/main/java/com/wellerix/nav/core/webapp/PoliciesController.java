/*
 * Renders the policies page for callers holding the policy event read authority, setting the
 * model's page key to policies for the template.
 */
package com.wellerix.nav.core.webapp;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PoliciesController {
  @PreAuthorize("hasRole('AUTH_READ_POLICY_EVENTS')")
  @RequestMapping(value = "/policies", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String get(ModelMap model) {
    model.put("page", "policies");
    return "pages/policies/main";
  }
}
