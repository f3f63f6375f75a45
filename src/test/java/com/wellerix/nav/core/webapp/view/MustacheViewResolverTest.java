/*
 * Resolves Mustache templates from classpath views/ with the .mustache suffix and renders one
 * against a mock request. The resolver needs its application context before resolveViewName is
 * called. The rendering test also puts the context and the producible media types on the request,
 * and the second assertion shows that the producible type decides the response content type.
 */
package com.wellerix.nav.core.webapp.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.View;

public class MustacheViewResolverTest {

  private MustacheViewResolver resolver;
  private StaticWebApplicationContext context;

  @Before
  public void setUp() {
    context = new StaticWebApplicationContext();
    context.setServletContext(new MockServletContext());
    context.refresh();
    resolver = new MustacheViewResolver();
    resolver.setPrefix("classpath:views/");
    resolver.setSuffix(".mustache");
    resolver.setContentType("text/html;charset=UTF-8");
    resolver.setApplicationContext(context);
  }

  @Test
  public void rendersGuavaFunctionAsLambdaWithProducedType() throws Exception {
    View view = resolver.resolveViewName("lambda", Locale.US);
    Map<String, Object> model = new HashMap<>();
    // "a<b" must come out HTML-escaped as "a&lt;b".
    model.put("page", "a<b");
    // The Guava Function reaches the template as a lambda. The template passes it the key
    // "resources", and the returned JSON appears unescaped as {"resources":1}.
    model.put("json", new Function<String, String>() {
      @Override
      public String apply(String key) {
        return "{\"" + key + "\":1}";
      }
    });
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
    // The resolver's content type is text/html, but the producible application/javascript wins,
    // keeping the resolver's UTF-8 charset.
    request.setAttribute(HandlerMapping.PRODUCIBLE_MEDIA_TYPES_ATTRIBUTE,
        ImmutableSet.of(MediaType.valueOf("application/javascript")));
    MockHttpServletResponse response = new MockHttpServletResponse();

    view.render(model, request, response);

    assertEquals("var r = {\"resources\":1}; // a&lt;b\n", response.getContentAsString());
    assertEquals("application/javascript;charset=UTF-8", response.getContentType());
  }

  @Test
  public void missingTemplateResolvesToNoView() throws Exception {
    // A name with no template resolves to null instead of throwing, following the ViewResolver
    // convention that lets another resolver in a chain try.
    assertNull(resolver.resolveViewName("pages/none", Locale.US));
  }
}
