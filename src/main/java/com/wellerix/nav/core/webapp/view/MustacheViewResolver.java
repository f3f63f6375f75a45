package com.wellerix.nav.core.webapp.view;

import org.springframework.web.servlet.view.AbstractTemplateViewResolver;

/**
 * Resolves the controllers' view names (e.g. "pages/login/main") to Mustache templates at
 * prefix + name + suffix, as set in nav-servlet.xml.
 */
public class MustacheViewResolver extends AbstractTemplateViewResolver {

  public MustacheViewResolver() {
    setViewClass(requiredViewClass());
  }

  @Override
  protected Class<?> requiredViewClass() {
    return MustacheView.class;
  }
}
