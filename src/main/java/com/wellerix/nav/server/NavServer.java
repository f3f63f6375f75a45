/*
 * Starts the metadata server: it builds the options, runs the database initialization actions,
 * then brings up Jetty with one web context for each WAR file and blocks until the process ends.
 * main calls initialize() before run(), and that order matters because initialize() sets
 * dataSource, which run() uses for the Solr upgrade, the purge check, maintenance cleanup and
 * custom property reset. run() prepares the Solr home, builds the connector, and loads the WARs.
 * loadWars also creates a random shared secret, and each context receives it through JNDI. Solr
 * requests must carry that secret, and after Jetty starts the secret is given to SolrSchemaUpgrade
 * so it can reach the built-in Solr.
 */
package com.wellerix.nav.server;

import com.wellerix.enterprise.dbutil.DatabaseHandler;
import com.wellerix.nav.actions.CharacterSetEncodingVerifier;
import com.wellerix.nav.actions.InitAction;
import com.wellerix.nav.actions.InitContext;
import com.wellerix.nav.actions.LogEnvironmentValues;
import com.wellerix.nav.actions.MySQLEngineTypeVerifier;
import com.wellerix.nav.auth.SharedSecretRequestFilter;
import com.wellerix.nav.core.model.custom.CustomProperty;
import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persistence.relational.dao.CustomModelDAO;
import com.wellerix.nav.persistence.relational.dao.impl.CustomModelDAOImpl;
import com.wellerix.nav.persistence.relational.dao.impl.ExtractorStatusDAOImpl;
import com.wellerix.nav.security.CryptoUtil;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.wellerix.nav.utils.NavCompositeConfiguration;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The main wrapper for the metadata server. This class sets up and instantiates a Jetty
 * instance, loads up the web archives, and runs the server.
 * <p>
 * Each web archive in ${nav.home}/wars is mapped to a specific context root: archives
 * matching "nav-core-webapp-*.war" are served under the "/" context; the solr archive is
 * served under "/solr".
 * <p>
 * In development mode, file system resources are used for the "/" context instead of the
 * deployed WAR file.
 */
public class NavServer {

  private static final Logger LOG = LoggerFactory.getLogger(NavServer.class);

  // The following is a name of a database table that holds the schema version of the Nav
  // database.
  private static final String SCHEMA_VERSION_TABLE = "NAV_SCHEMA_VERSION";

  /**
   * Options shared with every web context, both through the server-scoped JNDI entry
   * "nav/NavOptions" and through the "nav.configuration" context attribute.
   */
  private final NavOptions config;
  /**
   * Stays null until run() creates the server, so shutdown() checks for null before stopping it.
   */
  private Server jetty;
  /**
   * Created anew each time loadWars runs. It is bound into every context as "nav/solr/secret", and
   * SharedSecretRequestFilter compares it with the "Navigator-Shared-Secret" request header.
   */
  private String sharedSolrSecret;
  /**
   * Set only at the end of a fully successful initialize(), or by setDataSource in tests. run()
   * needs it to be non-null.
   */
  private DataSource dataSource;
  /**
   * Assigned only when checkPurgeInterrupted finds a purge that was left in progress.
   */
  private ExtractorStatusDAOImpl extractorStatusDAOImpl;

  /**
   * The order is: check the Java version, register the signal logger, load the configuration, run
   * database initialization, then call run(), which never returns normally.
   */
  public static void main(String[] args) throws Exception {
    // Error out if its not Java 7 or higher.
    if (!SystemUtils.isJavaVersionAtLeast(1.7f)) {
      String msg = "Java 7 is now the minimum supported version in Navigator. Please "
          + "start Navigator in Java 7 or higher";
      LOG.error(msg);
      throw new IllegalStateException(msg);
    }
    SignalLogger.INSTANCE.register(LOG);
    // Each argument is the path of a properties file that is added to the composite configuration.
    NavServer server = new NavServer(args);
    server.initialize();
    server.run();
  }

  /**
   * The BaseConfiguration is added as the in-memory configuration, which receives properties set
   * through the composite. A properties file that fails to load ends construction with an
   * IOException that wraps the ConfigurationException.
   */
  private NavServer(String... configs) throws IOException {
    CompositeConfiguration allConfigs = new NavCompositeConfiguration();
    allConfigs.addConfiguration(new BaseConfiguration(), true);
    allConfigs.addConfiguration(new SystemConfiguration());
    for (String config : configs) {
      try {
        allConfigs.addConfiguration(new PropertiesConfiguration(config));
      } catch (ConfigurationException ce) {
        throw new IOException(ce);
      }
    }
    this.config = new NavOptions(allConfigs);
    this.config.fixSSLTrustStorePropertiesIfProvided();
  }

  @VisibleForTesting
  NavServer(NavOptions config) {
    this.config = config;
  }

  NavOptions getConfig() {
    return config;
  }

  /**
   * Seeds the Solr home only once. If solr.xml already exists, nothing is copied, so an existing
   * index and config stay untouched.
   */
  private void initializeSolr() throws IOException {
    File solr = new File(config.getSolrHome());
    // If the path exists but is a plain file, isDirectory is false and mkdirs fails, so an
    // IOException is thrown.
    if (!solr.isDirectory() && !solr.mkdirs()) {
      throw new IOException("Cannot create solr home in "
          + solr.getAbsolutePath());
    }
    File solrXml = new File(solr, "solr.xml");
    if (solrXml.exists()) {
      return;
    }
    // The array is assumed to be ordered oldest to newest and to hold at least one entry. With
    // three schema dirs, index 2, the newest, is copied. An empty array would throw
    // ArrayIndexOutOfBoundsException.
    File[] schemaDirs = SolrAdminRequest.getOrderedSchemaDirs(config);
    // use the newest schema
    FileUtils.copyDirectory(schemaDirs[schemaDirs.length - 1], solr);
  }

  @VisibleForTesting
  String getJdbcUrl(DatabaseHandler handler) {
    String jdbcUrl = config.getDatabaseUrl();

    if (StringUtils.isEmpty(jdbcUrl)) {
      jdbcUrl = handler.getJdbcUrl(config.getDatabaseHost(), config.getDatabaseName());
    }

    return jdbcUrl;
  }

  @VisibleForTesting
  DataSource getDataSource() {
    return dataSource;
  }

  /**
   * Keeps only the paths that exist, in the given order, so earlier paths take precedence in the
   * collection. Returns null when none exist, and loadWars then falls back to the WAR file for
   * that context.
   */
  private Resource buildResourceCollection(String... paths) {
    List<String> absolutePaths = Lists.newArrayList();
    for (int i = 0; i < paths.length; i++) {
      File f = new File(paths[i]);
      if (f.exists()) {
        absolutePaths.add(f.getAbsolutePath());
      }
    }
    if (!absolutePaths.isEmpty()) {
      return new ResourceCollection(absolutePaths.toArray(new String[absolutePaths.size()]));
    }
    return null;
  }

  /**
   * Concatenates the base array and the extra values. For example, a base of 2 entries plus 3
   * values gives 5 entries, with the base entries first.
   */
  private String[] appendStrings(String[] base, String... values) {
    String[] newvalues = new String[base.length + values.length];
    System.arraycopy(base, 0, newvalues, 0, base.length);
    System.arraycopy(values, 0, newvalues, base.length, values.length);
    return newvalues;
  }

  /**
   * Creates one WebAppContext for each .war file under nav.home/wars, along with a gzip handler
   * that wraps it. All of them go into a single ContextHandlerCollection.
   */
  private ContextHandlerCollection loadWars(Server server) {
    // listFiles returns null when the directory is missing or unreadable, and that case is turned
    // into the exception below.
    File[] wars = new File(config.getNavHome(), "wars").listFiles();
    if (wars == null) {
      throw new IllegalArgumentException("'wars' directory not found under ${nav.home}.");
    }
    List<Handler> handlers = Lists.newArrayList();
    Map<Pattern, String> mappings = Maps.newHashMap();
    // matches() needs the whole file name to fit the pattern. The two prefixes cannot both match
    // one name, so HashMap iteration order does not change the result.
    mappings.put(Pattern.compile("solr-.*\\.war"), "/solr");
    mappings.put(Pattern.compile("nav-core-webapp-.*\\.war"), "/");

    Map<String, Resource> devResources = Maps.newHashMap();
    // Only the "/" context gets file-system resources. If none of the four paths exist, the value
    // is null, and the WAR is used instead.
    if (config.getDevMode()) {
        devResources.put("/", buildResourceCollection(
            "nav-core-webapp/src/main/webapp",
            "nav-core-webapp/src/main/resources",
            "nav-core-webapp/src/main",
            "nav-core-webapp/target/nav-core-webapp"));
    }

    SecureRandom random = new SecureRandom();
    // Two random signed longs joined by a dash, for example "-42-17". One value is shared by all
    // contexts.
    sharedSolrSecret = String.format("%d-%d", random.nextLong(), random.nextLong());

    for (File war : wars) {
      if (war.getName().endsWith(".war")) {
        String ctxPath = null;
        WebAppContext ctx = new WebAppContext();
        // Turns off directory listings from the default servlet.
        ctx.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
        addClassPathForSSL(ctx);

        ConstraintSecurityHandler secHandler = new ConstraintSecurityHandler();
        ctx.setCopyWebInf(true);
        // WARs are extracted under the configured directory instead of the default temp location.
        ctx.setAttribute("org.eclipse.jetty.webapp.basetempdir", config.getWarExtractDir());
        // Read by the debug ConfigServlet.
        ctx.setAttribute("nav.configuration", config);
        ctx.setSecurityHandler(secHandler);

        ctx.getSessionHandler().setServer(server);
        if (config.getEnableSsl()) {
          ctx.getSessionHandler().getSessionCookieConfig().setSecure(true);
        }

        // Session Handling
        ctx.getSessionHandler().setHttpOnly(true);
        // Cookies are not scoped by port, so including the port, as in NAVIGATOR_JSESSIONID_7187,
        // keeps two servers on one host from overwriting each other's sessions.
        String cookieName = "NAVIGATOR_JSESSIONID_" + Integer.toString(config.getHttpPort());
        ctx.getSessionHandler().setSessionCookie(cookieName);

        // Jetty treats this value as seconds of inactivity before a session expires.
        ctx.getSessionHandler().setMaxInactiveInterval(config.getMaxInactiveInterval());

        // System classes load from the server class loader instead of the webapp's. Without this,
        // the NavOptions object bound in JNDI would belong to a different class inside the webapp,
        // and the filter's cast to NavOptions would throw ClassCastException.
        ctx.addSystemClass(NavOptions.class.getCanonicalName());
        ctx.addSystemClass(Optional.class.getCanonicalName());
        ctx.addSystemClass(SAMLOptions.class.getCanonicalName());
        ctx.addSystemClass(LdapOptions.class.getCanonicalName());
        ctx.addSystemClass(DevOptions.class.getCanonicalName());
        ctx.addSystemClass(S3Options.class.getCanonicalName());
        ctx.addSystemClass(CDXOptions.class.getCanonicalName());
        ctx.addSystemClass(SecurityOptions.class.getCanonicalName());
        ctx.addSystemClass(HDFSTestExtractorLoadOptions.class.getCanonicalName());
        ctx.addSystemClass(NavCompositeConfiguration.class.getCanonicalName());

        // Takes the context path of the first pattern that matches the file name.
        for (Map.Entry<Pattern, String> mapping : mappings.entrySet()) {
          if (mapping.getKey().matcher(war.getName()).matches()) {
            ctxPath = mapping.getValue();
            break;
          }
        }

        // Any .war file whose name matches neither pattern aborts startup.
        if (ctxPath == null) {
          throw new RuntimeException("Unknown WAR file: " + war.getName());
        }

        Resource devResource = devResources.get(ctxPath);
        if (devResource != null) {
          LOG.info("DEV MODE: Using custom resources for context {}.", ctxPath);
          ctx.setBaseResource(devResource);
        } else {
          ctx.setWar(war.getAbsolutePath());
          // The WAR is unpacked so that its resources are served from disk.
          ctx.setExtractWAR(true);
        }

        ctx.setContextPath(ctxPath);

        // Env and Plus configurations are appended so the webapp can look up the EnvEntry values
        // below through java:comp/env.
        String[] configs = appendStrings(ctx.getConfigurationClasses(),
            WebInfConfiguration.class.getName(),
            WebXmlConfiguration.class.getName(),
            MetaInfConfiguration.class.getName(),
            FragmentConfiguration.class.getName(),
            JettyWebXmlConfiguration.class.getName(),
            AnnotationConfiguration.class.getName(),
            EnvConfiguration.class.getName(),
            PlusConfiguration.class.getName());

        ctx.setConfigurationClasses(configs);

        try {
          // The final argument, true, lets these values override web.xml env entries of the same
          // name. Both contexts receive both entries.
          new EnvEntry(ctx, "nav/solr/secret", sharedSolrSecret, true);
          new EnvEntry(ctx, "solr/home", config.getSolrHome(), true);
        } catch (NamingException ne) {
          throw Throwables.propagate(ne);
        }

        // For the Solr context, add a filter to check for the shared secret.
        if ("/solr".equals(ctxPath)) {
          // Covers every dispatcher type, so forwards, includes and error dispatches into /solr
          // are checked as well as direct requests.
          ctx.addFilter(SharedSecretRequestFilter.class, "/*",
              EnumSet.allOf(DispatcherType.class));
        }

        // Disable TRACE and OPTIONS
        for (String method : new String[] { HttpMethod.OPTIONS.name(), HttpMethod.TRACE.name() }) {
          ConstraintMapping mapping = new ConstraintMapping();
          mapping.setMethod(method);
          mapping.setPathSpec("/*");
          Constraint constraint = new Constraint();
          constraint.setAuthenticate(true);
          constraint.setRoles(new String[0]);
          mapping.setConstraint(constraint);
          secHandler.addConstraintMapping(mapping);
        }

        handlers.add(ctx);

        // Add gzip support
        GzipHandler gzipHandler = new GzipHandler();
        // Only text-like responses and SVG are compressed.
        gzipHandler.setIncludedMimeTypes(new String[] {"text/html", "text/plain", "text/xml", "text/css",
          "application/xhtml+xml", "application/json", "application/javascript", "text/javascript", "image/svg+xml"});
        gzipHandler.setIncludedPaths(new String[] { "/*" });
        gzipHandler.setHandler(ctx);
        handlers.add(gzipHandler);
      }
    }

    // This is reached when the directory contains no file ending in .war.
    if (handlers.isEmpty()) {
      throw new IllegalStateException("No WAR files found in " + config.getNavHome());
    }

    ContextHandlerCollection collection = new ContextHandlerCollection();
    collection.setHandlers(handlers.toArray(new Handler[handlers.size()]));
    return collection;
  }

  /**
   * Puts the SSL client configuration file on the webapp's extra classpath, but only when a client
   * truststore is configured.
   */
  private void addClassPathForSSL(WebAppContext ctx) {
    // Make the SSL client configuration accessible to the web application's class loader.
    if (config.isClientTruststoreConfigured()) {
      ctx.setExtraClasspath(config.getSslClientXmlLocation());
    }
  }

  private void run() throws Exception {
    // Sends java.util.logging output through SLF4J and removes the root logger's existing handlers
    // so messages are not logged twice.
    SLF4JBridgeHandler.removeHandlersForRootLogger();
    SLF4JBridgeHandler.install();

    // Delete temp directory contents to ensure no conflicts.
    File tempDir = new File(config.getTempDir());
    if (tempDir.isDirectory()) {
      deleteChildren(tempDir);
    }

    initializeSolr();

    jetty = new Server();
    HttpConfiguration httpConfig = new HttpConfiguration();
    httpConfig.setSendDateHeader(true);
    httpConfig.setSendServerVersion(false);
    // 100 * 1024 * 1024 = 104,857,600 bytes is the largest form body Jetty will accept.
    jetty.setAttribute(
        "org.eclipse.jetty.server.Request.maxFormContentSize",
        100 * 1024 * 1024
    );

    // Bound at server scope so that every context, including the Solr filter's init(), can look it
    // up as java:comp/env/nav/NavOptions.
    new EnvEntry(jetty, "nav/NavOptions", config, false);
    // Called before any context starts. It pairs with finishUpgrade in the finally block below.
    SolrSchemaUpgrade.startUpgrade(dataSource);

    ServerConnector connector;
    if (config.getEnableSsl()) {
      LOG.info("Enabling SSL");

      SslContextFactory ctxFactory = new SslContextFactory();
      ctxFactory.addExcludeProtocols("SSLv3");

      // Copies every nav.ssl.* option onto the SSL factory, for example nav.ssl.keyStorePath onto
      // keyStorePath.
      populate("nav.ssl", ctxFactory);

      // Turn off the SNI host check.
      boolean sniHostCheck = false;
      // Passing false turns off the SNI host check, so requests whose Host does not match the
      // certificate are still accepted.
      httpConfig.addCustomizer(new SecureRequestCustomizer(sniHostCheck));

      connector = new ServerConnector(jetty,
          new SslConnectionFactory(ctxFactory, HttpVersion.HTTP_1_1.asString()),
          new HttpConnectionFactory(httpConfig));
    } else {
      connector = new ServerConnector(jetty,
          new HttpConnectionFactory(httpConfig));
    }

    connector.setPort(config.getHttpPort());
    connector.setIdleTimeout(config.getJettyMaxIdleTime());
    jetty.setConnectors(new Connector[] {connector});

    // Set up JMX
    if (config.getDevMode()) {
      // The JMX MBean container is registered only in dev mode.
      MBeanContainer mbContainer = new MBeanContainer(ManagementFactory.getPlatformMBeanServer());
      mbContainer.beanAdded(null, Log.getLogger(NavServer.class));
      jetty.addEventListener(mbContainer);
      jetty.addBean(mbContainer);
    }

    // Must run before the webapps start, so that extractors disabled by an interrupted purge are
    // already re-enabled by the time they load.
    checkPurgeInterrupted();

    ContextHandlerCollection handlers = loadWars(jetty);
    jetty.setHandler(handlers);
    try {
      // If startup fails, Jetty is stopped and the process exits with status 1.
      jetty.start();
    } catch (Exception e) {
      LOG.error("Error starting server, check server logs.", e);
      shutdown();
      System.exit(1);
    }
    try {
      // Now that the webapp is started, a connection to solr should be available. Kick off the
      // solr upgrade.
      SolrSchemaUpgrade upgrade = new SolrSchemaUpgrade(this, sharedSolrSecret);
      upgrade.upgradeSolr();
    } catch (Throwable ex) {
      LOG.error("Error upgrading solr configuration or data.", ex);
      shutdown();
      System.exit(1);
    } finally {
      // System.exit in the catch block never returns, so this line is reached only after a
      // successful upgrade.
      SolrSchemaUpgrade.finishUpgrade(dataSource);
    }

    // Any job still marked in progress at startup is marked incomplete.
    cleanupMaintenanceHistory();
    // Reset the custom properties that were still being purged.
    resetManagedProperties(dataSource);

    LOG.info("Navigator Metadata Server listening on {}://{}:{}",
        new Object[] {
          config.getEnableSsl() ? "https" : "http",
          InetAddress.getLocalHost().getHostAddress(),
          config.getHttpPort() });

    // Stops Jetty when the JVM shuts down, whether from a signal or from System.exit.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        shutdown();
      }
    });

    // Parks the main thread for good. The process ends through a signal or System.exit, and the
    // shutdown hook then stops Jetty.
    synchronized (this) {
      wait();
    }
  }

  /**
   * Goes depth-first, so each directory is emptied before it is deleted. A failed delete is logged
   * and the loop keeps going.
   */
  private void deleteChildren(File path) {
    for (File child : path.listFiles()) {
      if (child.isDirectory()) {
        deleteChildren(child);
      }
      if (!child.delete()) {
        LOG.warn("Failed to delete {}.", child.getAbsolutePath());
      }
    }
  }

  /**
   * Maps each key under the prefix to a bean property by removing the prefix and its dot. For
   * example, "nav.ssl.keyStorePassword" becomes "keyStorePassword".
   */
  private void populate(String prefix, Object bean) {
    Iterator<String> opts = config.getConfiguration().getKeys(prefix);
    while (opts.hasNext()) {
      String optName = opts.next();
      String beanProperty = optName.substring(prefix.length() + 1);
      // A key that does not name a writable property fails with IllegalArgumentException before
      // any value is set.
      Preconditions.checkArgument(PropertyUtils.isWriteable(bean, beanProperty),
          "Object of type %s has no property named %s.", bean.getClass().getName(), beanProperty);
      try {
        // If a key has several values, the last one is used.
        Object propertyValue = config.getConfiguration().getLastProperty(optName);
        if ("nav.ssl.keyStorePassword".equals(optName) ||
            "nav.ssl.keyManagerPassword".equals(optName)) {
          // The two password options are stored in encrypted form and are turned into clear text
          // before they are set.
          propertyValue = CryptoUtil.getClearText((String)propertyValue);
        }
        BeanUtils.setProperty(bean, beanProperty, propertyValue);
      } catch (Exception e) {
        throw Throwables.propagate(e);
      }
    }
  }

  /**
   * The fact that the Maintenance history is still in the InProgress state when the Navigator
   * starts up will imply that it is in an unknown state, hence it needs to be cleaned up.
   */
  private void cleanupMaintenanceHistory() {
    LOG.info("Cleaning up maintenance history of any previously running jobs.");
    try {
      NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
      // The status values come from the enum and are written inline, so the parameter map is
      // empty.
      jdbcTemplate.update("UPDATE NAV_MAINTENANCE_HISTORY"
          + " SET STATUS='" + MaintenanceHistory.Status.INCOMPLETE + "'"
          + " WHERE STATUS='" + MaintenanceHistory.Status.IN_PROGRESS + "'",
          new HashMap<String, Object>());
    } catch (DataAccessException de) {
      String msg = "Error encountered while cleaning up the maintainance history.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Disables and stops purging of any custom properties that are still being purged.
   */
  @VisibleForTesting
  void resetManagedProperties(DataSource dataSource) {
    CustomModelDAO dao = new CustomModelDAOImpl(dataSource, config);
    Collection<CustomProperty> properties = dao.getPurgingProperties();
    if (CollectionUtils.isNotEmpty(properties)) {
      dao.disableProperties(properties);
      dao.stopPurging(properties);
    }
  }

  /**
   * Can be called before run() creates Jetty. Errors while stopping are logged, not thrown.
   */
  private void shutdown() {
    try {
      if (jetty != null) {
        jetty.stop();
      }
    } catch (Exception e) {
      LOG.error("Error shutting down Navigator server.", e);
    }
  }

  @VisibleForTesting
  void initialize() {
    try {
      InitContext initContext = new NavServerInitContext(config);

      LOG.info("Navigator Metadata Server initialization context is created successfully.");

      //
      // List of database initialization actions, run in order.
      //
      List<? extends InitAction> initActions = ImmutableList.of(
          new LogEnvironmentValues(initContext),
          new MySQLEngineTypeVerifier(
              initContext,
              config.getDevOptions().skipMysqlEngineCheck(),
              SCHEMA_VERSION_TABLE
          ),
          new CharacterSetEncodingVerifier(
              initContext,
              config.getDevOptions().skipCharacterSetCheck(),
              SCHEMA_VERSION_TABLE
          ),
          new UpgradeSchema(initContext, config, jetty),
          new UpgradeOrdinalVerifier(initContext, config)
      );

      for (InitAction initAction : initActions) {
        if (initAction.isEnabled()) {
          try {
            LOG.info(
                "Executing the database initialization routine {}", initAction.getClass().getName()
            );
            initAction.init();
          } catch (Throwable t) {
            LOG.error(
                "Error encountered in database initialization routine {}.",
                initAction.getClass().getName(),
                t
            );
            // Rethrows t as it is if unchecked, otherwise wrapped. The outer catch then logs it
            // again and rethrows it.
            Throwables.propagate(t);
          }
        } else {
          LOG.info(
            "Skipping the database initialization routine {} as it is disabled.",
            initAction.getClass().getName()
          );
        }
      }
      this.dataSource = initContext.getDataSource();
      LOG.info("Completed all database initialization routines successfully.");
    } catch (Throwable t) {
      LOG.error(
          "Error encountered in initializing the Navigator Metadata Server. Reason", t
      );
      throw Throwables.propagate(t);
    }
  }

  @VisibleForTesting
  void setDataSource(DataSource ds){
    this.dataSource = ds;
  }

  /**
   * A purge still flagged as in progress means the server stopped during a purge. In that case
   * every extractor status in the database is enabled again.
   */
  private void checkPurgeInterrupted() {
    MaintenanceHistoryDAO maintenanceHistoryDAO = new MaintenanceHistoryDAO(config, dataSource);
    if (maintenanceHistoryDAO.getPurgeInProgress()){
      LOG.warn ("Purge was running when Navigator was shutdown, re-enabling extractors");
      extractorStatusDAOImpl = new ExtractorStatusDAOImpl(dataSource);
      extractorStatusDAOImpl.enableAllExtractorStatusInDb();
    }

  }
}
