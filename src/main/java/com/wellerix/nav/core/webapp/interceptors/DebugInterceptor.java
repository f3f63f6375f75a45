/*
 * Decides for each request whether debug mode is on and stores the answer as a request attribute.
 * The DEBUG_MODE parameter is checked first, then a DEBUG_MODE cookie, then the dev-mode option.
 * It also sets a shared debug_mode flag in the view-resolver attribute map and counts debug
 * requests in flight, so the flag stays true until the last of them completes.
 * setViewResolverAttributes must be called before any request arrives, because preHandle
 * synchronizes on that map.
 */
package com.wellerix.nav.core.webapp.interceptors;

import com.wellerix.nav.server.NavOptions;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class DebugInterceptor extends HandlerInterceptorAdapter {

  private static Logger LOG = LoggerFactory.getLogger(DebugInterceptor.class);
  private final NavOptions navOptions;
  private Map<String, Object> viewResolverAttributes;
  /**
   * Debug requests that passed preHandle but have not yet reached afterCompletion; it changes only
   * while the map's lock is held.
   */
  private AtomicInteger activeDebugRequest = new AtomicInteger();

  @Inject
  public DebugInterceptor(NavOptions options) {
    navOptions = options;
  }

  @Override
  public boolean preHandle(
      HttpServletRequest request, HttpServletResponse response, Object handler)
      throws Exception {

    boolean debug = getDebugParam(request);

    if (debug) {
      LOG.info("Entering debug mode");
      request.setAttribute("com.wellerix.nav.debug_mode", true);
      LOG.info("Setting the 'debug_mode' flag in the MustacheViewResolver instances.");
      synchronized (viewResolverAttributes) {
        activeDebugRequest.getAndIncrement();
        viewResolverAttributes.put("debug_mode", true);
      }
    } else {
      synchronized (viewResolverAttributes) {
        // A non-debug request clears the shared flag only when no debug request is in flight; with
        // a count of 1 the flag stays true.
        if (activeDebugRequest.get() <= 0) {
          viewResolverAttributes.put("debug_mode", false);
        }
      }
      request.setAttribute("com.wellerix.nav.debug_mode", false);
    }

    return super.preHandle(request, response, handler);
  }

  @Override
  public void postHandle(HttpServletRequest request, HttpServletResponse response,
      Object handler, ModelAndView modelAndView) throws Exception {
    Object debugMode = request.getAttribute("com.wellerix.nav.debug_mode");
    // A missing attribute is treated as false.
    modelAndView.addObject("debug_mode",
        debugMode != null && (Boolean) debugMode);
    super.postHandle(request, response, handler, modelAndView);
  }

  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
      Object handler, Exception ex) throws Exception {
    Object debugMode = request.getAttribute("com.wellerix.nav.debug_mode");
    // Only requests that incremented the counter decrement it, so each increment has exactly one
    // matching decrement.
    if (debugMode != null && (Boolean) debugMode) {
      request.setAttribute("com.wellerix.nav.debug_mode", false);

      synchronized (viewResolverAttributes) {
        // With two overlapping debug requests, the first to finish drops the count to 1 and leaves
        // the flag true; the second drops it to 0 and clears the flag.
        if(activeDebugRequest.decrementAndGet() <= 0) {
          viewResolverAttributes.put("debug_mode", false);
        }
      }
    }

    super.afterCompletion(request, response, handler, ex);
  }

  private boolean getDebugParam(HttpServletRequest request) {
    String param = request.getParameter("DEBUG_MODE");
    boolean debugMode = navOptions.getDevMode();

    // Requests without cookies return null here
    if (param == null && request.getCookies() != null) {
      for (Cookie cookie : request.getCookies()) {
        if ("DEBUG_MODE".equals(cookie.getName())) {
          param = cookie.getValue();
          break;
        }
      }
    }
    // A parameter or cookie value overrides the dev-mode default. parseBoolean gives true only for
    // "true", in any letter case, so a value such as "1" turns debug off.
    if (param != null) {
      debugMode = Boolean.parseBoolean(param);
    }
    return debugMode;
  }

  public Map<String, Object> getViewResolverAttributes() {
    return viewResolverAttributes;
  }

  public void setViewResolverAttributes(Map<String, Object> viewResolverAttributes) {
    this.viewResolverAttributes = viewResolverAttributes;
  }

}
