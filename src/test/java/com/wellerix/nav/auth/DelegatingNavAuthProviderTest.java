package com.wellerix.nav.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.nav.auth.model.UserRole;
import com.wellerix.nav.persistence.relational.dao.impl.GroupDAOImpl;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.standin.cm.CmStandInServer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.varia.NullAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Logins through DelegatingNavAuthProvider against the cluster manager stand-in (admin/admin is a
 * full administrator there) and an in-memory LDAP server loaded from conf/ldap-standin.ldif (admin and
 * alice, passwords "<name>-password", in the groups nav-admins and analysts).
 */
public class DelegatingNavAuthProviderTest {

  private static final String NAV_ADMINS = "cn=nav-admins,ou=groups,dc=example,dc=com";

  private static CmStandInServer cm;
  private static InMemoryDirectoryServer ldap;
  private static DataSource dataSource;
  private static File home;
  /**
   * Static, so the appender registered once in setUp fills the same list for every test; a test
   * must clear it before counting entries.
   */
  private static final List<String> audits = new java.util.ArrayList<String>();

  @BeforeClass
  public static void setUp() throws Exception {
    cm = new CmStandInServer(0, new File("conf/cm-standin.json"));
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    config.setSchema(null);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    ldap = new InMemoryDirectoryServer(config);
    ldap.importFromLDIF(true, "conf/ldap-standin.ldif");
    ldap.startListening();
    dataSource = new EmbeddedDatabaseBuilder().generateUniqueName(true)
        .addScript("file:src/main/schema/hsql/0001_nav_schema.ddl")
        .addScript("file:src/main/schema/hsql/0002_nav_seed.ddl").build();
    home = Files.createTempDir();
    // The NullAppender subclass keeps only the rendered message of each audit event.
    Logger.getLogger("com.wellerix.navms.audit").addAppender(new NullAppender() {
      @Override
      public void doAppend(LoggingEvent event) {
        audits.add(event.getRenderedMessage());
      }
    });
    // nav-admins may read audits; analysts have no roles.
    new GroupDAOImpl(dataSource, options("CM_ONLY")).setRoles(NAV_ADMINS, "nav-admins",
        ImmutableList.of(3L));
  }

  @AfterClass
  public static void tearDown() {
    cm.stop();
    ldap.shutDown(true);
  }

  /**
   * Reads cm, ldap and home, so it works only once setUp has assigned them; setUp assigns home
   * before its own call here.
   */
  static NavOptions options(String order) throws Exception {
    BaseConfiguration conf = new BaseConfiguration();
    // Keeps the comma-containing DNs below as single values rather than lists.
    conf.setDelimiterParsingDisabled(true);
    conf.addProperty("nav.home", home.getPath());
    conf.addProperty("nav.data.dir", home.getPath());
    conf.addProperty("nav.cm_url", "http://127.0.0.1:" + cm.getPort() + "/");
    conf.addProperty("nav.cm_user", "admin");
    conf.addProperty("nav.cm_password", "admin");
    conf.addProperty("nav.auth.backend.order", order);
    conf.addProperty("nav.external.auth.type", "LDAP");
    conf.addProperty("nav.ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort());
    conf.addProperty("nav.ldap.user.search.base", "ou=people,dc=example,dc=com");
    conf.addProperty("nav.ldap.user.search.filter", "(uid={0})");
    conf.addProperty("nav.ldap.group.search.base", "ou=groups,dc=example,dc=com");
    conf.addProperty("nav.ldap.group.search.filter", "(member={0})");
    return new NavOptions(conf);
  }

  private static Authentication login(String order, String user, String password)
      throws Exception {
    DelegatingNavAuthProvider provider = new DelegatingNavAuthProvider();
    // Sets the private fields navOptions and dataSource by name, and each login gets a fresh
    // provider, so one test's backend order never carries into another.
    ReflectionTestUtils.setField(provider, "navOptions", options(order));
    ReflectionTestUtils.setField(provider, "dataSource", dataSource);
    UsernamePasswordAuthenticationToken token =
        new UsernamePasswordAuthenticationToken(user, password);
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setRemoteAddr("127.0.0.1");
    token.setDetails(new WebAuthenticationDetails(request));
    return provider.authenticate(token);
  }

  private static Set<String> authorities(Authentication auth) {
    // Reduces the granted authorities to a set of their string names.
    return Sets.newHashSet(AuthorityUtils.authorityListToSet(auth.getAuthorities()));
  }

  /**
   * Passes only on an AuthenticationException; a successful login fails with a message naming the
   * user and the order, and any other exception propagates out of the test.
   */
  private static void assertRefused(String order, String user, String password)
      throws Exception {
    try {
      login(order, user, password);
      fail(user + " logged in with " + order);
    } catch (AuthenticationException expected) {
    }
  }

  @Test
  public void testCmAndLdapUsersGetTheirRoles() throws Exception {
    Authentication cmAdmin = login("CM_THEN_EXTERNAL", "admin", "admin");
    assertEquals(Sets.newHashSet(UserRole.ROLE_FULL_ADMINISTRATOR.getAuthorities()),
        authorities(cmAdmin));
    assertEquals("ROLE_FULL_ADMINISTRATOR", ((NavigatorUser) cmAdmin.getPrincipal()).getRoles()
        .iterator().next().getName());

    // CM refuses this password, LDAP accepts it; the group nav-admins gives the auditing viewer.
    Authentication ldapAdmin = login("CM_THEN_EXTERNAL", "admin", "admin-password");
    assertEquals(ImmutableSet.of("AUTH_READ_AUDITS"), authorities(ldapAdmin));
    assertEquals("ROLE_AUDITING_VIEWER", ((NavigatorUser) ldapAdmin.getPrincipal()).getRoles()
        .iterator().next().getName());
  }

  @Test
  public void testWrongPasswordIsRefusedAndAudited() throws Exception {
    // Earlier logins in this class also write to the shared list, so it is emptied first; exactly
    // two entries then mean one audit per attempt, with the failure before the success.
    audits.clear();
    assertRefused("CM_THEN_EXTERNAL", "alice", "wrong");
    login("CM_THEN_EXTERNAL", "alice", "alice-password");
    assertEquals(2, audits.size());
    // The message argument prints the audit entry when a check fails.
    assertTrue(audits.get(0), audits.get(0).contains("authenticationFailed"));
    assertTrue(audits.get(0), audits.get(0).contains("alice"));
    assertTrue(audits.get(1), audits.get(1).contains("authenticationSuccess"));
  }

  @Test
  public void testBackendOrderPicksTheProviders() throws Exception {
    // Each single-backend order refuses the other backend's password. Under EXTERNAL_THEN_CM,
    // admin/admin-password succeeds at LDAP with the auditing authority, while admin/admin falls
    // through to the manager and gets AUTH_DEBUG.
    assertRefused("EXTERNAL_ONLY", "admin", "admin");
    assertRefused("CM_ONLY", "admin", "admin-password");
    assertEquals(ImmutableSet.of("AUTH_READ_AUDITS"),
        authorities(login("EXTERNAL_THEN_CM", "admin", "admin-password")));
    assertTrue(authorities(login("EXTERNAL_THEN_CM", "admin", "admin")).contains("AUTH_DEBUG"));
    assertTrue(authorities(login("CM_ONLY", "admin", "admin")).contains("AUTH_DEBUG"));
  }
}
