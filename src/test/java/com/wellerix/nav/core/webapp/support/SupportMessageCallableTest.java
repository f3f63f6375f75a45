/*
 * Sends one support message through the client and host that WebAppConfiguration builds, to a
 * local SupportUploadStandInServer, then checks the files that land in its folder. setUp starts
 * the server with a temporary directory and trust store, and points the JVM's
 * javax.net.ssl.trustStore at that file. tearDown stops the server and restores the previous trust
 * store property, or clears it if there was none.
 */
package com.wellerix.nav.core.webapp.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.webapp.WebAppConfiguration;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.standin.support.SupportUploadStandInServer;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A support message goes through the WebAppConfiguration client to the upload stand-in on
 * 127.0.0.1 (nav.support.upload.host/port): the zipped message, then its MD5 commit.
 */
public class SupportMessageCallableTest {

  private SupportUploadStandInServer host;
  private File dir;
  private String oldTrustStore;

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDir();
    File trustStore = new File(dir, "truststore.jks");
    // The server is given port 0, and the test reads the port it actually uses back through
    // getPort.
    host = new SupportUploadStandInServer(0, dir, trustStore);
    // setProperty returns the previous value, which is kept so tearDown can restore it.
    oldTrustStore = System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
  }

  @After
  public void tearDown() {
    host.stop();
    if (oldTrustStore == null) {
      System.clearProperty("javax.net.ssl.trustStore");
    } else {
      System.setProperty("javax.net.ssl.trustStore", oldTrustStore);
    }
  }

  @Test
  public void testMessageAndCommitReachTheUploadHost() throws Exception {
    NavCompositeConfiguration conf = new NavCompositeConfiguration();
    conf.addProperty("nav.support.upload.host", "127.0.0.1");
    conf.addProperty("nav.support.upload.port", host.getPort());
    NavOptions options = mock(NavOptions.class);
    when(options.getConfiguration()).thenReturn(conf);
    WebAppConfiguration config = new WebAppConfiguration();
    // navOptions is set by reflection, so supportBundleClient and supportBundleHost read the
    // upload host and port from conf.
    ReflectionTestUtils.setField(config, "navOptions", options);

    SupportMessage message = new SupportMessage("Ann", "ann@example.com", "Lineage gap",
        "No lineage for table t1", false);
    // call uploads the message and returns the id that names both files on the server.
    UUID id = new SupportMessageCallable(message, config.supportBundleClient(),
        config.supportBundleHost()).call();

    // The payload is written as "<id>.message" and the commit as "<id>.message.commit".
    File payload = new File(dir, id + ".message");
    File commit = new File(dir, id + ".message.commit");
    assertTrue(commit.isFile());
    // The commit file's text must equal the MD5 hex digest of the payload's bytes.
    assertEquals(DigestUtils.md5Hex(FileUtils.readFileToByteArray(payload)),
        FileUtils.readFileToString(commit, "UTF-8"));
    // The payload is a zip whose first entry is message.txt, and that entry holds the message
    // text.
    ZipInputStream zip = new ZipInputStream(new FileInputStream(payload));
    try {
      assertEquals("message.txt", zip.getNextEntry().getName());
      assertTrue(IOUtils.toString(zip, "UTF-8").contains("Lineage gap"));
    } finally {
      zip.close();
    }
  }
}
