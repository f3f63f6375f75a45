/*
 * Renders the login page, passing an error flag to the template, and ends sessions on logout.
 */
package com.wellerix.nav.core.webapp;

import javax.servlet.http.HttpSession;

import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class AuthController {
  @RequestMapping(value = "/login", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String login(ModelMap model,
      @RequestParam(value = "error", required = false) Boolean error) {
    model.put("page", "login");
    // An absent error parameter becomes false, so the template always gets a Boolean.
    model.put("error", (error != null) ? error : Boolean.FALSE);
    return "pages/login/main";
  }

  @RequestMapping(value = "/logout", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String logout(HttpSession session) {
    // Invalidating drops every session attribute before the browser is sent back to the root.
    session.invalidate();
    return "redirect:/";
  }
}
