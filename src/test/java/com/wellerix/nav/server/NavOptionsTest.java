/*
 * Checks how NavOptions reads its settings from a composite of system properties and explicit
 * pairs. The tests cover required parameters, per-service Kerberos credentials with fallback to a
 * default, enum and integer options, LDAP and AD fields, duplicated keys, instance id creation and
 * seconds-to-milliseconds conversion. The ENV map is published as system properties once per class
 * and removed afterwards, so every NavOptions built here sees those required values. A
 * TemporaryFolder rule supplies a scratch data directory for the instance id test, and one test
 * inspects Jetty's SslContextFactory directly without any NavOptions.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NavOptionsTest {

  /**
   * Same required settings as in CDXOptionsTest. testParameterNames reads them back through the
   * getters, and testEmptyInstanceIdFileIsReplaced temporarily points nav.data.dir elsewhere.
   */
  private static final Map<String, String> ENV = ImmutableMap.<String, String>builder()
    .put("nav.cm_url", "foo")
    .put("nav.cm_user", "foo")
    .put("nav.cm_password", "foo")
    .put("nav.home", "foo")
    .put("nav.http.port", "1234")
    .put("nav.data.dir", "/tmp")
    .put("nav.role.name", "foo")
    .put("nav.http.enable_ssl", "true")
    .build();

  /**
   * JUnit creates a fresh directory for each test and deletes it afterwards.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void setup() throws Exception {
    for (Map.Entry<String, String> e : ENV.entrySet()) {
      System.setProperty(e.getKey(), e.getValue());
    }
  }

  @AfterClass
  public static void cleanup() throws Exception {
    for (String key : ENV.keySet()) {
      System.clearProperty(key);
    }
  }

  @Test
  public void testKerberosOptions() throws Exception {
    // Declared outside the try so it is still in scope after the finally block clears the override
    // properties.
    Configuration cfg;
    try {
      // Simulate "env" configs.
      System.setProperty("nav.kerberos.SVC2.principal", "svc2.override");
      System.setProperty("nav.kerberos.SVC2.keytab", "svc2.override.keytab");

      cfg = makeConfig(
        "nav.kerberos.principal", "default",
        "nav.kerberos.keytab", "default.keytab",
        "nav.kerberos.SVC1.principal", "svc1",
        "nav.kerberos.SVC1.keytab", "svc1.keytab",
        "nav.kerberos.SVC2.principal", "svc2",
        "nav.kerberos.SVC2.keytab", "svc2.keytab",
        "nav.kerberos.SVC.3.principal", "svc3",
        "nav.kerberos.SVC.3.keytab", "svc3.keytab");
    } finally {
      // These are cleared before NavOptions is constructed, yet the SVC2 assertions still expect
      // the override values, so makeConfig's result must already hold them. Clearing also keeps
      // them out of other tests.
      System.clearProperty("nav.kerberos.SVC2.principal");
      System.clearProperty("nav.kerberos.SVC2.keytab");
    }

    NavOptions options = new NavOptions(cfg);
    // NOCFG has no nav.kerberos.<service> keys, so it falls back to nav.kerberos.principal and
    // nav.kerberos.keytab.
    Assert.assertEquals("default", options.getKerberosPrincipal("NOCFG"));
    Assert.assertEquals("default.keytab", options.getKerberosKeytab("NOCFG"));
    Assert.assertEquals("svc1", options.getKerberosPrincipal("SVC1"));
    Assert.assertEquals("svc1.keytab", options.getKerberosKeytab("SVC1"));
    // SVC2 is set both as a system property and as an explicit pair, and the system value wins;
    // SystemConfiguration comes first in makeConfig's list.
    Assert.assertEquals("svc2.override", options.getKerberosPrincipal("SVC2"));
    Assert.assertEquals("svc2.override.keytab", options.getKerberosKeytab("SVC2"));
    // A service name may itself contain dots: SVC.3 resolves from nav.kerberos.SVC.3.principal.
    Assert.assertEquals("svc3", options.getKerberosPrincipal("SVC.3"));
    Assert.assertEquals("svc3.keytab", options.getKerberosKeytab("SVC.3"));
  }

  @Test(expected=IllegalArgumentException.class)
  public void testMissingKerberosPrincipal() throws Exception {
    // A per-service principal without its keytab is rejected by the constructor; the next test
    // checks the reverse case.
    Configuration cfg = makeConfig("nav.kerberos.SVC.principal", "svc");
    new NavOptions(cfg);
  }

  @Test(expected=IllegalArgumentException.class)
  public void testMissingKerberosKeytab() throws Exception {
    Configuration cfg = makeConfig("nav.kerberos.SVC.keytab", "svc");
    new NavOptions(cfg);
  }

  @Test
  public void testOozieOption() throws Exception {
    // The string "11" is expected back as an int.
    Configuration config = makeConfig("nav.extractor.oozie.page_size", "11");
    NavOptions options = new NavOptions(config);
    Assert.assertEquals(11, options.getExtractorOoziePageSize());
  }

  @Test
  public void testParameterNames() throws Exception {
    // No extra pairs are given, so every value comes from the ENV system properties.
    NavOptions cfg = new NavOptions(makeConfig());
    Assert.assertEquals(ENV.get("nav.cm_url"), cfg.getCmUrl());
    Assert.assertEquals(ENV.get("nav.cm_user"), cfg.getCmUser());
    Assert.assertEquals(ENV.get("nav.cm_password"), cfg.getCmPassword());
    Assert.assertEquals(ENV.get("nav.home"), cfg.getNavHome());
    // nav.http.port is read as a number, so 1234 is turned back into a String to compare with the
    // ENV entry.
    Assert.assertEquals(ENV.get("nav.http.port"), String.valueOf(cfg.getHttpPort()));
    Assert.assertEquals(ENV.get("nav.data.dir"), cfg.getDataDir());
    Assert.assertEquals(ENV.get("nav.role.name"), cfg.getRoleName());
    Assert.assertEquals(Boolean.valueOf(ENV.get("nav.http.enable_ssl")),
      Boolean.valueOf(cfg.getEnableSsl()));
  }

  @Test
  public void testAuthBackendOrder() throws Exception {
    // Without nav.auth.backend.order the order defaults to CM_ONLY; when set, the value is an enum
    // constant name.
    NavOptions defaultOptions = new NavOptions(makeConfig());
    Assert.assertEquals(defaultOptions.getAuthBackendOrder(), NavOptions.AuthBackendOrder.CM_ONLY);

    Configuration cfg = makeConfig("nav.auth.backend.order",
      NavOptions.AuthBackendOrder.CM_THEN_EXTERNAL.name());
    NavOptions options = new NavOptions(cfg);
    Assert.assertEquals(options.getAuthBackendOrder(), NavOptions.AuthBackendOrder.CM_THEN_EXTERNAL);
  }

  @Test
  public void testExternalAuthType() throws Exception {
    NavOptions defaultOptions = new NavOptions(makeConfig());
    // Unlike the backend order, the external auth type has no default and is null when unset.
    Assert.assertNull(defaultOptions.getExternalAuthType());

    Configuration cfg = makeConfig("nav.external.auth.type",
      NavOptions.ExternalAuthType.LDAP.name());
    NavOptions options = new NavOptions(cfg);
    Assert.assertEquals(options.getExternalAuthType(), NavOptions.ExternalAuthType.LDAP);
  }

  @Test
  public void testLdapProperties() throws Exception {
    Configuration cfg = makeConfig(
      "nav.ldap.url", "ldap://ldap-test.corp.example",
      "nav.ldap.bind.dn", "cn=Manager,dc=corp,dc=example",
      "nav.ldap.bind.pw", "test-password",
      "nav.nt_domain", "corp.example",
      "nav.ldap.dn.pattern", "uid={0},ou=people",
      "nav.ldap.user.search.filter", "(uid={0})",
      "nav.ldap.user.search.base", "dc=corp,dc=example",
      "nav.ldap.group.search.filter", "(member={0})",
      "nav.ldap.group.search.base", "dc=corp,dc=example");

    LdapOptions options = new NavOptions(cfg).getLdapOptions();
    Assert.assertEquals(options.getLdapUrl(), "ldap://ldap-test.corp.example");
    Assert.assertEquals(options.getLdapBindDn(), "cn=Manager,dc=corp,dc=example");
    Assert.assertEquals(options.getLdapBindPw(), "test-password");
    Assert.assertEquals(options.getNtDomain(), "corp.example");
    Assert.assertEquals(options.getLdapDnPattern(), "uid={0},ou=people");
    Assert.assertEquals(options.getLdapUserSearchFilter(), "(uid={0})");
    Assert.assertEquals(options.getLdapUserSearchBase(), "dc=corp,dc=example");
    Assert.assertEquals(options.getLdapGroupSearchFilter(), "(member={0})");
    Assert.assertEquals(options.getLdapGroupSearchBase(), "dc=corp,dc=example");
    // No AD groups filter was configured above, so this is the default filter.
    Assert.assertEquals(options.getAdGroupsSearchFilter(),
      "(&(objectclass=group)(cn=*{0}*))");
  }

  @Test
  public void testAdProperties() throws Exception {
    String adGroupsSearchFilter = "test_ad_groups_search_filter";
    Configuration cfg = makeConfig("nav.ad.groups.search.filter", adGroupsSearchFilter);
    LdapOptions options = new NavOptions(cfg).getLdapOptions();
    Assert.assertEquals(options.getAdGroupsSearchFilter(), adGroupsSearchFilter);
  }


  /**
   * Checks that all the keystore config parameters we require are present among the injected
   * nav.ssl.* parameters to jetty, and that they are all settable automatically via reflection.
   */
  @Test
  public void testSslSettings() throws IOException {
    // Only Jetty's class is involved: each nav.ssl.* name must map to a writable bean property on
    // SslContextFactory.
    SslContextFactory bean = new SslContextFactory();

    String prefix = "nav.ssl";
    List<String> sslParams = ImmutableList.of("nav.ssl.keyStorePath",
      "nav.ssl.keyStorePassword", "nav.ssl.keyManagerPassword");
    for (String param : sslParams) {
      // We also check that the bean property itself exists, and can be written to.
      Assert.assertTrue(param.startsWith(prefix));
      // Skips the prefix and the dot after it, so nav.ssl.keyStorePath yields keyStorePath.
      String beanProperty = param.substring(prefix.length() + 1);
      Assert.assertTrue(PropertyUtils.isWriteable(bean, beanProperty));
    }
  }

  @Test
  public void testMultipleKey() throws Exception {
    // Each key appears twice. PropertiesConfiguration.addProperty on an existing key adds another
    // value instead of replacing it, and the assertions expect NavOptions to use the later one:
    // SAML, true and false.
    Configuration cfg = makeConfig(
      "nav.external.auth.type", "LDAP",
      "nav.dev_mode", Boolean.FALSE.toString(),
      "navigator.pii.masking.enabled", Boolean.TRUE.toString(),
      "nav.external.auth.type", "SAML",
      "nav.dev_mode", Boolean.TRUE.toString(),
      "navigator.pii.masking.enabled", Boolean.FALSE.toString()
    );

    NavOptions options = new NavOptions(cfg);

    Assert.assertEquals(NavOptions.ExternalAuthType.SAML, options.getExternalAuthType());
    Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(options.getDevMode()));
    Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(options.isPiiMaskingEnabled()));

  }

  @Test
  public void testEmptyInstanceIdFileIsReplaced() throws Exception {
    // Creates an empty instance.uuid in the scratch root, which the next line makes the data
    // directory.
    File uuidFile = tmp.newFile("instance.uuid");
    System.setProperty("nav.data.dir", tmp.getRoot().getPath());
    try {
      NavOptions options = new NavOptions(makeConfig());
      // The constructor is expected to write a new id into the empty file, and the file's first
      // line must match getInstanceId.
      Assert.assertEquals(options.getInstanceId().toString(),
        Files.readFirstLine(uuidFile, Charsets.UTF_8));
    } finally {
      // Restored to /tmp rather than cleared, because cleanup only runs after the whole class and
      // testParameterNames expects the ENV value.
      System.setProperty("nav.data.dir", ENV.get("nav.data.dir"));
    }
  }

  @Test
  public void testGetMRJobsLookBackPeriodWithValueProvidedInConfiguration() throws
    Exception {
    Configuration cfg =  makeConfig("nav.mr.jobs.lookback_period_in_secs", "20");
    NavOptions options = new NavOptions(cfg);
    // The setting is in seconds and the getter returns milliseconds, so 20 s gives 20000.
    Assert.assertEquals(20000, options.getMRJobsLookbackPeriod());
  }

  @Test
  public void testGetMRJobsLookBackPeriodWithNoValueProvidedInConfiguration() throws
    Exception {
    // Only an unrelated key is set, so the default of 120000 ms (120 s) applies.
    Configuration cfg =  makeConfig("some otherProperty", "20");
    NavOptions options = new NavOptions(cfg);
    Assert.assertEquals(120000, options
      .getMRJobsLookbackPeriod());
  }



  /**
   * Same helper as in CDXOptionsTest: key/value pairs on top of the system properties, with an odd
   * count throwing IllegalArgumentException.
   */
  private Configuration makeConfig(String... config) {
    Preconditions.checkArgument(config.length % 2 == 0, "Need even number of arguments.");

    PropertiesConfiguration configuration = new PropertiesConfiguration();
    for (int i = 0; i < config.length - 1; i += 2) {
      configuration.addProperty(config[i], config[i + 1]);
    }

    Configuration sys = new SystemConfiguration();
    return new NavCompositeConfiguration(Arrays.asList(sys, configuration));
  }

  @Test
  public void testGetPreferredBaseHueURLForCluster() throws Exception {
    String url = "http://www.google.de:8888";
    // The cluster name, including its space, is appended directly after the
    // nav.hue.preferred_baseurl. prefix and passed unchanged as the lookup argument.
    Configuration cfg = makeConfig("nav.hue.preferred_baseurl." +
                                                           "Cluster 1", url);
    NavOptions options = new NavOptions(cfg);
    Optional<String> preferredBaseHueURLForCluster = options
      .getPreferredBaseHueURLForCluster("Cluster 1");
    Assert.assertEquals(url, preferredBaseHueURLForCluster.get());
  }
}
