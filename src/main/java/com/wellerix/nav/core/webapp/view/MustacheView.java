/*
 * Renders a Mustache template found at this view's URL in the application context. checkResource
 * loads and compiles the template and keeps it in a field, so rendering relies on checkResource
 * having run and returned true. Rendering copies the model, adapts Guava functions into lambdas
 * Mustache can call, sets the content type when the handler offers exactly one producible media
 * type, and writes the output to the response writer.
 */
package com.wellerix.nav.core.webapp.view;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.google.common.base.Charsets;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.view.AbstractTemplateView;

/**
 * A Mustache template of the web app, compiled once when the resolver first builds the view.
 */
public class MustacheView extends AbstractTemplateView {

  /**
   * Written only by checkResource and read by each render of this view instance.
   */
  private Mustache mustache;

  @Override
  public boolean checkResource(Locale locale) throws Exception {
    Resource template = getApplicationContext().getResource(getUrl());
    if (!template.exists()) {
      // Returning false lets the resolver treat this view name as unresolved instead of failing at
      // render time.
      return false;
    }
    // The template is read as UTF-8, and try-with-resources closes the stream even when
    // compilation throws.
    try (Reader reader = new InputStreamReader(template.getInputStream(), Charsets.UTF_8)) {
      mustache = new DefaultMustacheFactory().compile(reader, getUrl());
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void renderMergedTemplateModel(Map<String, Object> model, HttpServletRequest request,
      HttpServletResponse response) throws Exception {
    // Works on a copy so that swapping the function entries leaves the caller's model map
    // unchanged.
    Map<String, Object> scope = new HashMap<>(model);
    for (Map.Entry<String, Object> entry : model.entrySet()) {
      // Mustache runs java.util.function.Function values as lambdas; the interceptors hand over
      // Guava functions (the "json" lambda).
      if (entry.getValue() instanceof com.google.common.base.Function) {
        final com.google.common.base.Function<String, ?> function =
            (com.google.common.base.Function<String, ?>) entry.getValue();
        // The method reference forwards each call to the Guava function's apply, under the same
        // key.
        scope.put(entry.getKey(), (java.util.function.Function<String, Object>) function::apply);
      }
    }
    // The type the handler produces, e.g. application/javascript for js/resources.
    Set<MediaType> producible =
        (Set<MediaType>) request.getAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE);
    // With no producible types or several of them the content type is left as it is; a single
    // application/javascript gives "application/javascript;charset=UTF-8".
    if (producible != null && producible.size() == 1) {
      response.setContentType(producible.iterator().next() + ";charset=UTF-8");
    }
    Writer writer = response.getWriter();
    mustache.execute(writer, scope);
    // Pushes any buffered template output out to the response.
    writer.flush();
  }
}
