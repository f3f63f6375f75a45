/*
 * Wires AuthorizationResourceV5Impl and LdapAuthenticationProvider to the same fresh HSQL database
 * and to options pointing at an in-memory LDAP server, so a role mapping written through the
 * resource shows up in the next LDAP login. setUp rebuilds the directory and the database before
 * each test, and tearDown stops the directory. The test walks one group through search, role
 * assignment and deletion, and checks alice's authorities after each step.
 */
package com.wellerix.nav.api.v5.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.nav.auth.LdapAuthenticationProvider;
import com.wellerix.nav.auth.model.Group;
import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;

/**
 * Role-to-group mapping against an in-memory LDAP server loaded from conf/ldap-standin.ldif:
 * the group analysts (member alice) is found in LDAP, given a role, and alice's next login carries
 * that role's authorities until the group is deleted.
 */
public class AuthorizationResourceV5ImplTest {

  private InMemoryDirectoryServer ldap;
  private NavOptions options;
  private DataSource dataSource;
  private AuthorizationResourceV5Impl resource;

  @Before
  public void setUp() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so the LDIF entries load whatever object classes
    // they use.
    config.setSchema(null);
    config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
    // Port 0 lets the listener take a free port, which the LDAP URL below reads back with
    // getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    ldap = new InMemoryDirectoryServer(config);
    // The true flag clears any existing entries before the import.
    ldap.importFromLDIF(true, "conf/ldap-standin.ldif");
    ldap.startListening();
    // A unique name gives each test its own in-memory database, and the two scripts run in the
    // order they are added.
    dataSource = new EmbeddedDatabaseBuilder().generateUniqueName(true)
        .addScript("file:src/main/schema/hsql/0001_nav_schema.ddl")
        .addScript("file:src/main/schema/hsql/0002_nav_seed.ddl").build();
    BaseConfiguration conf = new BaseConfiguration();
    // Without this, commons-configuration would split values that contain commas, such as the DNs
    // below, into lists.
    conf.setDelimiterParsingDisabled(true);
    String home = Files.createTempDir().getPath();
    conf.addProperty("nav.home", home);
    conf.addProperty("nav.data.dir", home);
    conf.addProperty("nav.cm_url", "http://127.0.0.1:7180/");
    conf.addProperty("nav.cm_user", "admin");
    conf.addProperty("nav.cm_password", "admin");
    conf.addProperty("nav.external.auth.type", "LDAP");
    conf.addProperty("nav.ldap.url", "ldap://127.0.0.1:" + ldap.getListenPort());
    conf.addProperty("nav.ldap.bind.dn", "cn=Directory Manager");
    conf.addProperty("nav.ldap.bind.pw", "secret");
    conf.addProperty("nav.ldap.user.search.base", "ou=people,dc=example,dc=com");
    // {0} is the placeholder each search fills in: the user filter takes the login name, and the
    // groups filter wraps its argument in wildcards, so "analy" matches analysts.
    conf.addProperty("nav.ldap.user.search.filter", "(uid={0})");
    conf.addProperty("nav.ldap.group.search.base", "ou=groups,dc=example,dc=com");
    conf.addProperty("nav.ldap.group.search.filter", "(member={0})");
    conf.addProperty("nav.ldap.groups.search.filter", "(&(objectClass=groupOfNames)(cn=*{0}*))");
    options = new NavOptions(conf);
    resource = new AuthorizationResourceV5Impl(dataSource, options);
  }

  @After
  public void tearDown() {
    ldap.shutDown(true);
  }

  private Set<String> aliceAuthorities() {
    // Builds a new provider on every call with the shared options and data source, and reduces the
    // granted authorities to their string names.
    return AuthorityUtils.authorityListToSet(new LdapAuthenticationProvider(options, dataSource)
        .authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-password"))
        .getAuthorities());
  }

  @Test
  public void testMappingChangesLdapUserAuthorities() throws Exception {
    assertTrue(aliceAuthorities().isEmpty());

    // The substring search must find exactly one group; getOnlyElement fails otherwise.
    Group analysts = Iterables.getOnlyElement(resource.getGroups("analy", false));
    assertEquals("cn=analysts,ou=groups,dc=example,dc=com", analysts.getDn());
    // Role 6 is ROLE_POLICY_VIEWER.
    resource.setRoles(analysts.getDn(), analysts.getName(), ImmutableList.of(6L));
    assertEquals(ImmutableSet.of("AUTH_READ_METADATA", "AUTH_READ_POLICY_EVENTS"),
        aliceAuthorities());
    assertEquals(1, resource.getGroups("analy", true).size());

    resource.deleteGroup(analysts.getDn());
    assertTrue(aliceAuthorities().isEmpty());
  }
}
