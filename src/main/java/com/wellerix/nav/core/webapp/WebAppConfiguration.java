/*
 * Defines the web app's Spring beans: NavOptions looked up through JNDI, an Analytics
 * implementation, a single-thread executor for support messages, an HTTP client and host for
 * uploads to the support server, and the JSON ObjectMapper. The upload client and the upload host
 * read the host and port from the same NavOptions settings, so they point at the same endpoint.
 * The executor is created lazily and kept in a field, and preDestroy shuts it down when the
 * context closes.
 */
package com.wellerix.nav.core.webapp;

import com.wellerix.nav.analytics.Analytics;
import com.wellerix.nav.analytics.ga.AnalyticsImpl;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class WebAppConfiguration {

  private static final Logger LOG =
      LoggerFactory.getLogger(WebAppConfiguration.class);

  private static final String COPS_SCHEME = "https";
  private static final String COPS_HOST = "support-upload.example";
  private static final String COPS_CREDENTIALS = "<SUPPORT_USER>:<SUPPORT_PASSWORD>";
  private static final String COPS_REALM = "Restricted Upload";
  private static final int COPS_PORT = 1011;
  /** Settings naming the upload host and port; the constants above are their defaults. */
  private static final String COPS_HOST_KEY = "nav.support.upload.host";
  private static final String COPS_PORT_KEY = "nav.support.upload.port";
  private static final long SHUTDOWN_TIMEOUT = 30; // seconds

  @Autowired(required = false)
  private ServletContext servletContext;

  /**
   * Held here so preDestroy stops the same instance the bean method handed out; it stays null if
   * that bean was never created.
   */
  private ExecutorService supportMessageExecutorService = null;
  private NavOptions navOptions = null;

  /**
   * Shutdown the message executor service (thread) and wait for the active
   * thread to complete current task.
   */
  @PreDestroy
  public void preDestroy() {
    // Null means the executor bean was never requested, so there is nothing to stop.
    if (supportMessageExecutorService != null) {
      // shutdown refuses new tasks but lets queued and running ones finish within the wait below.
      supportMessageExecutorService.shutdown();
      try {
        if (!supportMessageExecutorService.awaitTermination(SHUTDOWN_TIMEOUT,
            TimeUnit.SECONDS)) {
          // Raised as an exception so a timeout goes to the same catch block as an interrupted
          // wait.
          throw new TimeoutException();
        }
      } catch (Exception ex) {
        // Reached if the wait times out or throws. shutdownNow then cancels the queued tasks, and
        // their count is logged.
        LOG.info("Executor shutdown timed out, some support messages may have been lost.");
        List<Runnable> droppedTasks = supportMessageExecutorService.shutdownNow();
        LOG.info(droppedTasks.size() + " messages terminated prematurely.");
      }
    }
  }

  @Bean
  public NavOptions navOptions() throws IOException {
    LOG.info("Loading NavOptions in nav-core-webapp.");

    // Looked up once from JNDI and cached, the same as in com.wellerix.nav.Configuration.
    if (navOptions == null) {
      try {
        InitialContext env = new InitialContext();
        this.navOptions = (NavOptions) env.lookup("java:comp/env/nav/NavOptions");
      } catch (NamingException ne) {
        throw Throwables.propagate(ne);
      }
    }
    return navOptions;
  }

  @Bean
  public Analytics analytics() {
    return new AnalyticsImpl();
  }

  @Bean
  public ExecutorService supportMessageExecutorService() {
    // Lazy creation keeps one executor for each configuration instance even if this method is
    // called more than once.
    if (supportMessageExecutorService == null) {
      // A single thread runs the tasks one at a time in submission order, and each thread takes
      // its number from the name format, counting from 0.
      supportMessageExecutorService =
          Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
              .setNameFormat("Navigator - Support Message Thread %1$s").build());
    }

    return supportMessageExecutorService;
  }

  @Bean
  public HttpClient supportBundleClient() throws IOException {
    // Configured values replace the defaults, and navOptions() returns the cached instance after
    // its first success, so the repeated calls do one JNDI lookup.
    String host = navOptions().getConfiguration().getString(COPS_HOST_KEY, COPS_HOST);
    int port = navOptions().getConfiguration().getInt(COPS_PORT_KEY, COPS_PORT);
    // Build a secure HTTP client using the default trust store
    SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
    SchemeRegistry registry = new SchemeRegistry();
    // Only https on the upload port is registered, so the client has no plain http scheme.
    registry.register(new Scheme(COPS_SCHEME, port, sf));
    // The pooling manager lets this one client hold several connections at once.
    ClientConnectionManager ccm = new PoolingClientConnectionManager(registry);
    DefaultHttpClient httpClient = new DefaultHttpClient(ccm);

    // Basic authentication
    Credentials credentials = new UsernamePasswordCredentials(
        COPS_CREDENTIALS);
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // The credentials are offered only to challenges from this exact host, port, realm and scheme,
    // so requests elsewhere don't receive them.
    credentialsProvider.setCredentials(new AuthScope(host, port,
        COPS_REALM, COPS_SCHEME), credentials);
    httpClient.setCredentialsProvider(credentialsProvider);

    return httpClient;
  }

  @Bean
  public HttpHost supportBundleHost() throws IOException {
    // Uses the same host and port resolution as supportBundleClient, so requests sent through that
    // client to this host match the scope the credentials cover.
    return new HttpHost(navOptions().getConfiguration().getString(COPS_HOST_KEY, COPS_HOST),
        navOptions().getConfiguration().getInt(COPS_PORT_KEY, COPS_PORT), COPS_SCHEME);
  }

  @Bean
  public ObjectMapper webappObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    // Dates are written as ISO-8601 text rather than as epoch numbers.
    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // Exceptions thrown during deserialization propagate unchanged instead of being wrapped in a
    // JsonMappingException.
    objectMapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, false);
    objectMapper.registerModule(new JodaModule()); // to serialize DateTime dates
    return objectMapper;
  }
}
