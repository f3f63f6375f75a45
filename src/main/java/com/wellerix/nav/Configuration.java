/*
 * Spring configuration that publishes the app server's JNDI environment as beans: the NavOptions
 * object, the DataSource, and a TrustManagerProvider built from those options. navOptions caches
 * its lookup in a field, so getTrustManagerProvider's three calls reuse one options instance. A
 * failed lookup is rethrown unchecked through Throwables.propagate.
 */
package com.wellerix.nav;

import com.wellerix.enterprise.ssl.SSLFactory;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Named;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.net.ssl.TrustManager;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configuration for the common bits for when we're running within an application
 * server.
 */
@org.springframework.context.annotation.Configuration
@EnableTransactionManagement
public class Configuration {

  /**
   * Null until the first navOptions call stores the JNDI result; later calls return this same
   * object.
   */
  private NavOptions options;

  /**
   * @return NavOptions from the JNDI env context
   */
  @Bean
  @Named("navOptions")
  public NavOptions navOptions() throws IOException {
    if (options == null) {
      try {
        InitialContext env = new InitialContext();
        options = (NavOptions) env.lookup("java:comp/env/nav/NavOptions");
      } catch (NamingException ne) {
        throw Throwables.propagate(ne);
      }
    }
    return options;
  }

  /**
   * @return DataSource from the JNDI env context
   */
  @Bean
  @Named("dataSource")
  public DataSource dataSource() throws Exception {
    // Unlike navOptions, this is not cached, so each call performs a new JNDI lookup.
    try {
      InitialContext env = new InitialContext();
      return (DataSource) env.lookup("java:comp/env/nav/DataSource");
    } catch (NamingException ne) {
      throw Throwables.propagate(ne);
    }
  }
  
  @Bean
  public TrustManagerProvider getTrustManagerProvider() throws IOException, GeneralSecurityException {
    // Disabled validation is checked first, so if it is set together with a client truststore, the
    // accept-all manager wins.
    if(navOptions().isCertValidationDisabled()) {
      TrustManager[] tMgr = new TrustManager[1];
      tMgr[0] = new NavServerUtil.AcceptAllTrustManager();
      return new TrustManagerProvider(tMgr);
    } else if(navOptions().isClientTruststoreConfigured()) {
      SSLFactory configurator = new SSLFactory(SSLFactory.Mode.CLIENT, navOptions().getSSLConfig());
      // The SSL factory is initialised from the options' SSL config before its trust managers are
      // read.
      configurator.init();
      return new TrustManagerProvider(configurator.getKeystoresFactory().getTrustManagers());
    } 
    // Reached only when validation is enabled and no client truststore is configured, so the bean
    // is null.
    return null;
  }

}
