/*
 * Fills the model for the js/resources JavaScript template, which is served at both the plain and
 * the optimized path. The model carries the request locale, the debug flag, instance id details,
 * the analytics token and the feature switches, drawn from NavOptions and Analytics.
 */
package com.wellerix.nav.core.webapp;

import com.wellerix.nav.analytics.Analytics;
import com.wellerix.nav.server.NavOptions;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller for the Javascript resources endpoint (/js/resources)
 */
@Controller
public class ResourceController {

  private static final String APPLICATION_JAVASCRIPT = "application/javascript";

  @Autowired
  private Analytics analytics;

  @Autowired
  private NavOptions options;

  /**
   * Get resource properties.
   */
  @RequestMapping(value = {"/optimized/js/resources", "/js/resources"}, method = RequestMethod.GET,
      produces = APPLICATION_JAVASCRIPT)
  public String get(HttpServletRequest request, ModelMap modelMap, Locale locale) {
    // The template gets the locale's toString form, such as en_US.
    modelMap.put("locale", locale.toString());
    // getAttribute returns null when nothing earlier in the request set this attribute, so the
    // template must handle a missing debug value.
    modelMap.put("debug", request.getAttribute("com.wellerix.nav.debug_mode"));
    modelMap.put("instance_id", options.getInstanceId());
    modelMap.put("is_instance_id_temp", options.isTempInstanceId());
    modelMap.put("analytics_token", analytics.getToken());
    modelMap.put("allow_usage_data", options.getAllowUsageData());
    modelMap.put("enable_policies_feature", options.isPolicyEngineEnabled());
    return "js/resources";
  }
}
