// Replacement for the maker's shared server utilities library, which cannot be had:
// builds the trust managers of a client (or server) from the trust store named in the settings
// com.wellerix.enterprise.ssl.<client|server>.truststore.{location,password,type}; without a
// location, the JVM's default trust store is used.
package com.wellerix.enterprise.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.configuration.MapConfiguration;

public class SSLFactory {

  public enum Mode {
    CLIENT, SERVER
  }

  /** The trust managers made by init(). */
  public static class KeystoresFactory {
    private final TrustManager[] trustManagers;

    KeystoresFactory(TrustManager[] trustManagers) {
      this.trustManagers = trustManagers;
    }

    public TrustManager[] getTrustManagers() {
      return trustManagers;
    }
  }

  private final String prefix;
  private final MapConfiguration conf;
  private KeystoresFactory keystoresFactory;

  public SSLFactory(Mode mode, MapConfiguration conf) {
    this.prefix = "com.wellerix.enterprise.ssl." + mode.name().toLowerCase() + ".truststore.";
    this.conf = conf;
  }

  public void init() throws GeneralSecurityException, IOException {
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    String location = conf.getString(prefix + "location");
    if (location == null) {
      tmf.init((KeyStore) null);
    } else {
      KeyStore ks = KeyStore.getInstance(conf.getString(prefix + "type", KeyStore.getDefaultType()));
      String password = conf.getString(prefix + "password");
      try (InputStream in = new FileInputStream(location)) {
        ks.load(in, password == null ? null : password.toCharArray());
      }
      tmf.init(ks);
    }
    keystoresFactory = new KeystoresFactory(tmf.getTrustManagers());
  }

  public KeystoresFactory getKeystoresFactory() {
    return keystoresFactory;
  }
}
