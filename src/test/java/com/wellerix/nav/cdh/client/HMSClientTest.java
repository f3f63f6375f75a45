package com.wellerix.nav.cdh.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.standin.hive.MetastoreStandInServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration.MapConfiguration;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** HMSClient.getUUID against Hive 2.3.9's metastore (the stand-in), which lacks the UUID call. */
public class HMSClientTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  private static String uri;

  @BeforeClass
  public static void startMetastore() throws Exception {
    final int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    final String dir = TMP.newFolder("hms").getPath();
    Thread server = new Thread(() -> {
      try {
        MetastoreStandInServer.main(new String[] {String.valueOf(port), dir});
      } catch (Throwable e) {
        throw new RuntimeException(e);
      }
    });
    // A daemon thread lets the JVM exit without stopping the server; an exception there ends only
    // that thread, and the wait loop below eventually gives up.
    server.setDaemon(true);
    server.start();
    uri = "thrift://127.0.0.1:" + port;
    // Retries every 500 ms for up to 121 attempts, about a minute, and rethrows the connection
    // error from the last attempt.
    for (int i = 0; ; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        if (i == 120) {
          throw e;
        }
        Thread.sleep(500);
      }
    }
  }

  private static MapConfiguration config(boolean compact) {
    Map<String, Object> map = new HashMap<>();
    map.put("hive.metastore.uris", uri);
    map.put("hive.metastore.thrift.compact.protocol.enabled", String.valueOf(compact));
    return new MapConfiguration(map);
  }

  @Test
  public void invalidMethodNameGivesAbsent() {
    assertFalse(new HMSClient().getUUID(config(false)).isPresent());
  }

  @Test
  public void transportFailureOnTheCallThrows() {
    // The metastore speaks the binary protocol: a compact call breaks the connection.
    try {
      new HMSClient().getUUID(config(true));
      fail("expected a RuntimeException");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(),
          e.getMessage().startsWith("Encountered Exception when connecting to HMS."));
    }
  }
}
