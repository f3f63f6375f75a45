/*
 * Serves the administration page only to callers holding the role-group mapping authority, setting
 * the model's page key to access and rendering the access template rather than an
 * administration-named one.
 */
package com.wellerix.nav.core.webapp;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class AdministrationController {
  @PreAuthorize("hasRole('AUTH_ADMINISTER_ROLE_GROUP_MAPPING')")
  @RequestMapping(value = "/administration", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String get(ModelMap model) {
    model.put("page", "access");
    return "pages/access/main";
  }
}
