package com.wellerix.nav.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.standin.cm.CmStandInServer;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * CmCredentialChecker against the cluster manager stand-in (conf/cm-standin.json), with the
 * options in JNDI as the web app has them.
 */
public class CmCredentialCheckerTest {

  private CmStandInServer cm;
  private SimpleNamingContextBuilder jndi;

  @Before
  public void setUp() throws Exception {
    // Port 0 asks for any free port; getPort reports the chosen one, which builds the cm_url
    // below.
    cm = new CmStandInServer(0, new File("conf/cm-standin.json"));
    BaseConfiguration conf = new BaseConfiguration();
    // One temporary directory serves as both the home dir and the data dir.
    String home = Files.createTempDir().getPath();
    conf.addProperty("nav.home", home);
    conf.addProperty("nav.data.dir", home);
    conf.addProperty("nav.cm_url", "http://127.0.0.1:" + cm.getPort() + "/");
    conf.addProperty("nav.cm_user", "admin");
    conf.addProperty("nav.cm_password", "admin");
    jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
    jndi.bind(NavOptions.JNDI_NAV_OPTIONS_KEY, new NavOptions(conf));
  }

  @After
  public void tearDown() {
    jndi.deactivate();
    cm.stop();
  }

  @Test
  public void testValidate() throws Exception {
    CmCredentialChecker checker = new CmCredentialChecker();
    assertEquals(ImmutableList.of("ROLE_NAVIGATOR_ADMIN"), checker.validate("admin", "admin"));
    // A wrong login yields null, not an empty role list.
    assertNull(checker.validate("alice", "wrong"));
  }
}
