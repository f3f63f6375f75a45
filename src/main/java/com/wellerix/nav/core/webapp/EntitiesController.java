/*
 * Picks a landing page for the signed-in user: the entities view when they may read metadata,
 * otherwise a redirect to the first other page their authorities allow, or to the unauthorized
 * page.
 */
package com.wellerix.nav.core.webapp;

import com.wellerix.nav.auth.NavigatorUser;

import org.springframework.http.MediaType;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class EntitiesController {
  @RequestMapping(value = "/entities", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String get(ModelMap model) {
    SecurityContext context = SecurityContextHolder.getContext();
    // Assumes an authenticated request whose principal is a NavigatorUser, because any other
    // principal type fails the cast.
    Object principal = context.getAuthentication().getPrincipal();
    NavigatorUser navUser = (NavigatorUser) principal;
    // Order matters: a user holding both metadata and audit authority, for example, gets the
    // entities view and never the audits redirect.
    if (navUser.hasAuthority("AUTH_READ_METADATA")) {
      model.put("page", "entities");
      return "pages/entities/main";
    } else if (navUser.hasAuthority("AUTH_READ_AUDITS")) {
      return "redirect:/audits.html";
    } else if (navUser.hasAuthority("AUTH_READ_POLICY_EVENTS")) {
      return "redirect:/policies.html";
    } else if (navUser.hasAuthority("AUTH_ADMINISTER_ROLE_GROUP_MAPPING")) {
      return "redirect:/administration.html";
    } else {
      // The user may see none of the pages.
      return "redirect:/unauthorized.html";
    }
  }
}
