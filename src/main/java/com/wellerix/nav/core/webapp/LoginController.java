/*
 * Serves the login page by ending any current session, then giving the view "pages/login/main" a
 * page name and an error flag.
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
public class LoginController {
  /**
   * Only GET requests that accept HTML reach this method.
   */
  @RequestMapping(value = "/login", method = RequestMethod.GET, produces = MediaType.TEXT_HTML_VALUE)
  public String get(ModelMap model, @RequestParam(value = "error", required = false) Boolean error,
    HttpSession session) {

    session.invalidate(); // Discard the current session and any state associated with it.
    model.put("page", "login");
    // With no error parameter the value is null and becomes false, so the view always gets a flag;
    // "?error=true" yields true.
    model.put("error", error != null ? error : Boolean.FALSE);
    return "pages/login/main";
  }
}
