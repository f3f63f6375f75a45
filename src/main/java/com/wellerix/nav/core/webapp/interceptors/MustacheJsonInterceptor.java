/*
 * After a handler runs, adds a "json" function to the model. Templates call it with a key and get
 * back that model entry written as JSON; the key "resources" returns the client resources bean
 * instead.
 */
package com.wellerix.nav.core.webapp.interceptors;

import com.wellerix.nav.core.webapp.client.ClientResources;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Function;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class MustacheJsonInterceptor extends HandlerInterceptorAdapter {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(MustacheJsonInterceptor.class);

  @Autowired
  private ObjectMapper objectMapper;

  @Autowired(required = false)
  private ClientResources clientResources;

  @Override
  public void postHandle(final HttpServletRequest request, HttpServletResponse response,
      Object handler, final ModelAndView modelAndView) throws Exception {
    // The function reads the model when it is applied, not when it is registered, so it sees
    // whatever the model holds at render time.
    modelAndView.addObject("json", new Function<String, String>() {
      @Override
      public String apply(String key) {
        String result;

        try {
          // A missing key is written as "null". clientResources is optional, so "resources" can
          // also give "null".
          result = objectMapper.writeValueAsString(
              "resources".equals(key) ? clientResources : modelAndView.getModel().get(key));
        } catch (IOException ex) {
          // Returns a quoted JSON string so the template still receives valid JSON when
          // serialization fails.
          result = "\"Failed to serialize Object.\"";
          LOGGER.error(result, ex);
        }

        return result;
      }
    });
  }
}
