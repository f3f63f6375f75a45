/*
 * Drives the dispatcher servlet's pages through MockMvc as users with different roles. setUp fills
 * a root StaticWebApplicationContext with mocked or hand-made singletons and refreshes it. It then
 * loads nav-servlet.xml into an XmlWebApplicationContext whose parent is that root, so the
 * dispatcher's beans can resolve their dependencies from it. Each test sets an authentication on
 * SecurityContextHolder before calling perform, and tearDown clears it so one test's login does
 * not carry into the next.
 */
package com.wellerix.nav.core.webapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.wellerix.nav.analytics.Analytics;
import com.wellerix.nav.auth.NavigatorUser;
import com.wellerix.nav.auth.model.Role;
import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.core.webapp.client.ClientLogger;
import com.wellerix.nav.core.webapp.client.ClientResources;
import com.wellerix.nav.core.webapp.support.SupportMessageEmitter;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;

import java.util.UUID;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The pages of the "nav" DispatcherServlet as WEB-INF/nav-servlet.xml declares them (controllers,
 * interceptors, Mustache views of src/main/webapp), over a small root context with the
 * beans applicationContext.xml would give them.
 */
public class PagesTest {

  /**
   * Random for each run; testLoginLogoutResourcesAndLogs expects this exact value in the
   * JavaScript resources.
   */
  private static final UUID INSTANCE = UUID.randomUUID();

  private MockMvc mvc;

  @Before
  public void setUp() throws Exception {
    // Resources resolve from the file system under src/main/webapp, so the real templates and
    // WEB-INF files are read, and the relative path only works from the project directory.
    MockServletContext servletContext =
        new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
    // Only the instance id and the auth backend order are stubbed; every other NavOptions getter
    // returns Mockito's default.
    NavOptions options = mock(NavOptions.class);
    when(options.getInstanceId()).thenReturn(INSTANCE);
    when(options.getAuthBackendOrder()).thenReturn(NavOptions.AuthBackendOrder.CM_ONLY);
    ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
    messages.setBasename("i18n/messages");
    MessageSourceAccessor accessor = new MessageSourceAccessor(messages);
    DefaultMethodSecurityExpressionHandler handler = new DefaultMethodSecurityExpressionHandler();
    // With an empty prefix, security expressions compare authority names as written instead of
    // adding Spring Security's usual "ROLE_" prefix.
    handler.setDefaultRolePrefix("");

    StaticWebApplicationContext root = new StaticWebApplicationContext();
    root.setServletContext(servletContext);
    // Each object goes in as a ready instance under the given name; no bean definitions are
    // involved.
    root.getBeanFactory().registerSingleton("navOptions", options);
    root.getBeanFactory().registerSingleton("i18nSourceAccessor", accessor);
    root.getBeanFactory().registerSingleton("webappObjectMapper",
        new WebAppConfiguration().webappObjectMapper());
    root.getBeanFactory().registerSingleton("methodSecurityExpressionHandler", handler);
    root.getBeanFactory().registerSingleton("analytics", mock(Analytics.class));
    root.getBeanFactory().registerSingleton("clientLogger", new ClientLogger());
    root.getBeanFactory().registerSingleton("clientResources", new ClientResources(accessor));
    root.getBeanFactory().registerSingleton("supportMessageEmitter",
        mock(SupportMessageEmitter.class));
    // The root is refreshed before the dispatcher context is created, so its beans are ready when
    // the child refreshes and looks them up.
    root.refresh();

    XmlWebApplicationContext dispatcher = new XmlWebApplicationContext();
    dispatcher.setParent(root);
    dispatcher.setServletContext(servletContext);
    dispatcher.setConfigLocation("/WEB-INF/nav-servlet.xml");
    dispatcher.refresh();
    // MockMvc is built on the dispatcher context, so its controllers and interceptors handle every
    // performed request.
    mvc = MockMvcBuilders.webAppContextSetup(dispatcher).build();
  }

  @After
  public void tearDown() {
    SecurityContextHolder.clearContext();
  }

  /** The debug flag rides along on redirects as ?debug_mode=false. */
  private static ResultMatcher redirectsTo(String path) {
    // Only the start of Location is matched, up to and including "?", so the query string after it
    // may vary.
    return header().string("Location", CoreMatchers.startsWith(path + "?"));
  }

  /**
   * Builds a NavigatorUser that carries the role's granted authorities and a single Role of the
   * same name. It then places the user in the security context as an already authenticated token,
   * so the empty password is never checked.
   */
  private static void loginAs(UserRole userRole) {
    Role role = new Role();
    role.setName(userRole.getName());
    NavigatorUser user = new NavigatorUser("ann", "", true, true, true, true,
        userRole.getGrantedAuthorities());
    user.setRoles(ImmutableList.of(role));
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken(user, "", user.getAuthorities()));
  }

  @Test
  public void testAuditViewerPages() throws Exception {
    // An auditing viewer who asks for /entities is redirected to the audits page. That page must
    // render the principal name and the audit authority.
    loginAs(UserRole.ROLE_AUDITING_VIEWER);
    mvc.perform(get("/entities")).andExpect(redirectsTo("/audits.html"));
    mvc.perform(get("/audits.html")).andExpect(status().isOk())
        .andExpect(content().string(CoreMatchers.containsString("<b id=\"principal\">ann</b>")))
        .andExpect(content().string(CoreMatchers.containsString("AUTH_READ_AUDITS")));
    // The access denial does not become a response status here; perform throws, and the
    // AccessDeniedException is the cause of the thrown exception, so the test checks that cause.
    try {
      mvc.perform(get("/policies"));
      fail("an auditing viewer reached /policies");
    } catch (Exception e) {
      assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof AccessDeniedException);
    }
    // /unauthorized stays reachable for this role.
    mvc.perform(get("/unauthorized")).andExpect(status().isOk());
  }

  @Test
  public void testRoleWithoutPagesIsSentToUnauthorized() throws Exception {
    loginAs(UserRole.ROLE_MAINTENANCE_ADMINISTRATOR);
    // A role with no page of its own is sent from /entities to the unauthorized page.
    mvc.perform(get("/entities")).andExpect(redirectsTo("/unauthorized.html"));
  }

  @Test
  public void testLoginLogoutResourcesAndLogs() throws Exception {
    // A token with a plain string principal and no authorities is not authenticated, so the
    // requests below run as an anonymous visitor.
    SecurityContextHolder.getContext().setAuthentication(
        new UsernamePasswordAuthenticationToken("anonymousUser", ""));
    mvc.perform(get("/login.html").param("error", "true")).andExpect(status().isOk());
    MockHttpSession session = new MockHttpSession();
    // Logging out with this session must redirect to the root and invalidate the session.
    mvc.perform(get("/logout").session(session)).andExpect(redirectsTo("/"));
    assertTrue(session.isInvalid());
    // The resources script must be served with a JavaScript content type and must contain the
    // instance id from the mocked options.
    mvc.perform(get("/js/resources")).andExpect(status().isOk())
        .andExpect(content().contentTypeCompatibleWith("application/javascript"))
        .andExpect(content().string(CoreMatchers.containsString("instanceId: \"" + INSTANCE + "\"")));
    // Client log entries are sent with PATCH as a JSON array and must be accepted with 204 No
    // Content.
    mvc.perform(patch("/logs").contentType(MediaType.APPLICATION_JSON)
        .content("[{\"level\":\"ERROR\",\"message\":\"client failed\"}]"))
        .andExpect(status().isNoContent());
  }
}
