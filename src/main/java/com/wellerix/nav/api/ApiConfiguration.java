/*
 * Builds the API server's Spring beans: Solr clients for the element and relation collections plus
 * an admin client, a JMS template that may sit on an in-process broker, two Jackson mappers, a
 * Quartz scheduler, the JPA entity manager factory with its transaction manager, Swagger settings
 * and several managers. Most bean methods read their settings from the injected NavOptions. The
 * element and relation stores share one lazily created Solr HTTP client cached in a field, and
 * every Solr client gets its secret through getSharedSecret. The broker started by jmsTemplate is
 * kept in a field so stopEmbeddedBroker can stop it at shutdown. entityManagerFactory feeds
 * transactionManager, and getJpaDatabaseType picks its database.
 */
package com.wellerix.nav.api;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.nav.MaintenanceAwareAutowiringJobFactory;
import com.wellerix.nav.actions.impl.ActionsRegistry;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.cm.CmApiClientFactory;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.SourceIdGeneratorFactory;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.lineage.api.LineageNode;
import com.wellerix.nav.lineage.api.LineageNodeSerializer;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.ProfilingSolrServer;
import com.wellerix.nav.persist.PushExtractorIterationGenerator;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.pushextractor.PushExtractorManager;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractorManager;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;

import io.swagger.jaxrs.config.BeanConfig;

import java.io.IOException;
import java.util.Set;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.jms.ConnectionFactory;
import javax.naming.NamingException;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.http.client.HttpClient;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.orm.jpa.JpaDialect;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.Database;
import org.springframework.orm.jpa.vendor.HibernateJpaDialect;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Spring configuration for the API server beans: Solr, JMS, JPA, scheduling and swagger.
 */
@EnableTransactionManagement
@Configuration
@EnableJpaRepositories(basePackages = "com.wellerix.nav.analytics.dataservices.etl.repositories")
@EnableScheduling
public class ApiConfiguration {

  private static final Logger LOG = LoggerFactory.getLogger(ApiConfiguration.class);

  /**
   * Created on the first call of solrHttpClient and then shared by elementStore and relationStore;
   * solrAdminServer and solrWebClient build their own clients instead.
   */
  private HttpClient httpClient;

  /**
   * Set only when jmsTemplate starts the embedded broker, and null with an external broker, which
   * stopEmbeddedBroker checks.
   */
  private BrokerService broker;
  
  @Inject private NavOptions navOptions;
  @Inject private ActionsRegistry actionsRegistry;

  /**
   * Handed to the Quartz job factory in scheduler so that scheduled jobs can be autowired from
   * this context.
   */
  @Autowired
  private ApplicationContext applicationContext;  
  
  /**
   * Builds the client on the first call and returns the same instance afterwards. Since this is a
   * plain private method and not a bean, the cached field is what makes the two stores share one
   * client.
   */
  private HttpClient solrHttpClient() throws Exception {
    if (httpClient == null) {
      httpClient = NavServerUtil.getSolrHttpClient(navOptions, getSharedSecret());
    }
    return httpClient;
  }

  @Bean
  @Named("solrWebClient")
  public WebClient solrWebClient() throws NamingException, IOException {
    return NavServerUtil.getSolrWebClient(navOptions, getSharedSecret());
  }

  /**
   * Package-private and visible for testing, so a test subclass can override it; every Solr client
   * built here gets its secret through this one method.
   */
  @VisibleForTesting
  String getSharedSecret() throws NamingException {
    return NavServerUtil.getSharedSecret();
  }

  @Bean
  @Named("jmsTemplate")
  public JmsTemplate jmsTemplate() throws Exception {
    String brokerUrl;
    if (navOptions.isEmbeddedJMSEnabled()) {
      broker = new BrokerService();
      broker.setUseJmx(false);
      broker.setPersistent(false);
      broker.addConnector("vm://localhost");
      broker.addConnector("tcp://0.0.0.0:" + navOptions.getEmbeddedJmsPort());
      broker.start();
      brokerUrl = "vm://localhost";
    } else {
      brokerUrl = navOptions.getJmsBrokerUrl();
    }
    // With embedded JMS off and no broker URL configured, this bean is null, so code that injects
    // it must handle a missing template.
    if (brokerUrl == null) {
      return null;
    }

    ConnectionFactory amqConnectionFactory = new ActiveMQConnectionFactory(
        navOptions.getJmsBrokerUser(), navOptions.getJmsBrokerPass(), brokerUrl);

    // Caches up to 100 sessions for reuse, so a session is not opened for each send.
    CachingConnectionFactory cachingFactory =
        new CachingConnectionFactory(amqConnectionFactory);
    cachingFactory.setSessionCacheSize(100);
    ActiveMQQueue queue =
        new ActiveMQQueue(navOptions.getJmsBrokerQueue());

    JmsTemplate jmsTemplate = new JmsTemplate(cachingFactory);
    // Any send that names no destination goes to the configured queue.
    jmsTemplate.setDefaultDestination(queue);
    return jmsTemplate;
  }

  /**
   * Runs at context shutdown. A failed stop is only logged so shutdown carries on, and the field
   * is cleared either way.
   */
  @PreDestroy
  private void stopEmbeddedBroker() {
    if (broker != null) {
      try {
        broker.stop();
      } catch (Exception e) {
        LOG.warn("Failed to stop embedded JMS broker", e);
      }
      broker = null;
    }
  }

  @Bean
  @Named("elementStore")
  public SolrServer elementStore(@Value("${solr.entity.collection}") String elementCollection)
      throws Exception {
    String solrUrl = NavServerUtil.getSolrUrl(navOptions);
    // With Solr URL S and collection property value C, the base URL is "S/C"; no slash is trimmed,
    // so an S ending in "/" gives a double slash.
    String baseUrl = String.format("%s/%s", solrUrl, elementCollection);
    HttpSolrServer solrServer = new HttpSolrServer(baseUrl, solrHttpClient());
    // BinaryRequestWriter sends update requests in Solr's javabin format instead of XML.
    solrServer.setRequestWriter(new BinaryRequestWriter());
    // With performance profiling on, the client is wrapped in a ProfilingSolrServer labelled
    // "Element"; relationStore does the same with "Relation".
    return navOptions.getDevOptions().doPerformanceProfiling() ?
        new ProfilingSolrServer(solrServer, "Element") : solrServer;
  }

  @Bean
  @Named("relationStore")
  public SolrServer relationStore(@Value("${solr.relation.collection}") String relationCollection)
      throws Exception {
    String solrUrl = NavServerUtil.getSolrUrl(navOptions);
    // Same steps as elementStore, but for the relation collection, and with the same cached HTTP
    // client.
    String baseUrl = String.format("%s/%s", solrUrl, relationCollection);
    HttpSolrServer solrServer = new HttpSolrServer(baseUrl, solrHttpClient());
    solrServer.setRequestWriter(new BinaryRequestWriter());
    return navOptions.getDevOptions().doPerformanceProfiling() ?
        new ProfilingSolrServer(solrServer, "Relation") : solrServer;
  }

  @Bean
  public ObjectMapper navigatorObjectMapper() {
    ObjectMapper objectMapper = new ApiObjectMapper();
    // write dates as strings rather than timestamps
    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // With WRAP_EXCEPTIONS off, exceptions thrown inside deserializers reach the caller as they
    // are, not wrapped in JsonMappingException.
    objectMapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, false);

    // JodaModule lets Joda-Time values be read and written; with the setting above they are
    // written as strings.
    objectMapper.registerModule(new JodaModule());
    // don't fail on unknown filter ids
    objectMapper.setFilters(new SimpleFilterProvider().setFailOnUnknownId(false));
    // Registers every action class known to the registry as a subtype, so Jackson can resolve
    // polymorphic action JSON to them; a class missing from the registry is not resolvable here.
    objectMapper.registerSubtypes(
        actionsRegistry.getRegisteredActionClasses().toArray(new Class<?>[0]));
    return objectMapper;
  }

  @Bean
  @Named("solrAdminServer")
  public HttpSolrServer solrAdminServer() {
    // Points at the Solr root URL with no collection, builds a fresh HTTP client instead of the
    // cached one, and rethrows any failure unchecked so that creating the context fails.
    try {
      HttpClient solrHttpClient =
          NavServerUtil.getSolrHttpClient(navOptions, getSharedSecret());
      String solrUrl = NavServerUtil.getSolrUrl(navOptions);
      return new HttpSolrServer(solrUrl, solrHttpClient);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * An object mapper for use in the lineage-related apis.
   *
   * This object mapper filters out irrelevant properties and uses a custom serializer
   * for lineage nodes.
   *
   * @return the object mapper for use with lineage api objects
   */
  @Bean
  public ObjectMapper navigatorLineageObjectMapper() {
    ObjectMapper objectMapper = new ApiObjectMapper();

    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // Same date and exception settings as navigatorObjectMapper; that mapper's action subtypes are
    // not registered here.
    objectMapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, false);

    objectMapper.registerModule(new JodaModule());

    // Custom serializer for lineage nodes.
    SimpleModule lineageNodeModule = new SimpleModule();
    lineageNodeModule.addSerializer(LineageNode.class, new LineageNodeSerializer());
    objectMapper.registerModule(lineageNodeModule);


    // Properties with these schema field names are left out of every object serialized under the
    // "LineageFilter" filter id.
    Set<String> excludedProperties = ImmutableSet.<String>builder()
        .add(SchemaField.EXTRACTOR_RUN_ID.getFieldName())
        .add(SchemaField.UNLINKED.getFieldName())
        .add(SchemaField.PROPAGATABLE.getFieldName())
        .add(SchemaField.PROPAGTR_ID.getFieldName())
        .add(SchemaField.FIRST_CLASS_PARENT_IDENTITY.getFieldName())
        .add(SchemaField.MIME_TYPE.getFieldName())
        .add(SchemaField.SUB_OPERATION_INDEX.getFieldName())
        .add(SchemaField.IMPALA_VERSION.getFieldName())
        .add(SchemaField.CLUSTERED_BY_COL_NAMES.getFieldName())
        .add(SchemaField.LOGICAL_PLAN_HASHES.getFieldName())
        .add(SchemaField.SCRIPT_ID.getFieldName())
        .add(SchemaField.PARTITION_COL_NAMES.getFieldName())
        .add(SchemaField.PARTITION_COL_VALUES.getFieldName()).build();

    SimpleBeanPropertyFilter filter = SimpleBeanPropertyFilter.serializeAllExcept(excludedProperties);

    // This provider knows only "LineageFilter" and keeps Jackson's default of failing on unknown
    // filter ids, unlike navigatorObjectMapper, so a type carrying another filter id cannot be
    // serialized with this mapper.
    SimpleFilterProvider filters = new SimpleFilterProvider();
    filters.addFilter("LineageFilter", filter);
    objectMapper.setFilters(filters);

    return objectMapper;
  }

  @Bean
  public SourceManager sourceManager( ElementManagerFactory emf, RelationManagerFactory rmf,
      PushExtractorIterationGenerator pushExtractorIterationGenerator,
      SequenceGenerator sequenceGenerator, SourceIdGeneratorFactory sourceIdGeneratorFactory,
      CdhExecutorFactory executorFactory, NavOptions options, ClusterIdGenerator clusterIdGenerator,
      ClusterManager clusterManager) {
    // The constructor takes sequenceGenerator before pushExtractorIterationGenerator, the reverse
    // of this method's parameter order.
    return new SourceManager(emf, rmf, sequenceGenerator,
        pushExtractorIterationGenerator, sourceIdGeneratorFactory, executorFactory, options,
        clusterIdGenerator, clusterManager);
  }

  @Bean
  public PushExtractorManager pushExtractorManager() {
    return new PushExtractorManager();
  }

  @Bean
  public SparkPushExtractorManager sparkPushExtractorManager() {
    return new SparkPushExtractorManager();
  }

  @Bean
  @Named("swaggerConfig")
  public BeanConfig swaggerConfig() {
    BeanConfig swaggerConfig = new BeanConfig();

    String licenseUrl = "http://www.acme.example/legal/terms-and-conditions/StandardLicense.html";

    // The same version string is also used in setBasePath below, so the two must change together.
    swaggerConfig.setVersion("v14");
    swaggerConfig.setResourcePackage("com.wellerix.nav.api");
    swaggerConfig.setTitle("Acme Navigator API");
    swaggerConfig.setDescription("APIs to get/set data in Navigator. See the <a " +
        "href = \"tutorial.html\">Tutorial</a> for more information.");
    swaggerConfig.setLicenseUrl(licenseUrl);
    swaggerConfig.setLicense("Commercial License (c) 2014-2019 Acme Inc.");
    swaggerConfig.setTermsOfServiceUrl(
        "https://www.acme.example/legal/terms-and-conditions/StandardLicense.html");
    swaggerConfig.setBasePath("/api/".concat("v14"));
    // Host, port and scheme come from this server's own settings, with "https" only when SSL is
    // enabled, so the generated docs send their calls to this server.
    swaggerConfig.setHost(navOptions.getHostName() + ":" + navOptions.getHttpPort());
    swaggerConfig.setSchemes(new String[]{ navOptions.getEnableSsl() ?
            "https" :
            "http"});
    // Makes Swagger scan the resource package set above for annotated resources.
    swaggerConfig.setScan(true);

    return swaggerConfig;
  }

  @Bean
  public SchedulerFactoryBean scheduler() {
    // The job factory is not a bean, so it is given the application context by hand so that jobs
    // can be autowired from it. Auto startup starts the scheduler when the context is refreshed.
    MaintenanceAwareAutowiringJobFactory jobFactory = new MaintenanceAwareAutowiringJobFactory();
    jobFactory.setApplicationContext(applicationContext);
    SchedulerFactoryBean scheduler = new SchedulerFactoryBean();

    scheduler.setAutoStartup(true);
    scheduler.setJobFactory(jobFactory);
    return scheduler;
  }

  @Bean
  public EntityManagerFactory entityManagerFactory(DataSource dataSource, NavOptions navOptions) {

    HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
    // With DDL generation off, Hibernate neither creates nor updates tables, so the schema must
    // already exist.
    vendorAdapter.setGenerateDdl(false);
    vendorAdapter.setShowSql(false);
    vendorAdapter.setDatabase(getJpaDatabaseType(navOptions.getDatabaseType()));

    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setJpaVendorAdapter(vendorAdapter);
    // Entities are found by scanning this package; the JPA repositories enabled on this class sit
    // in a subpackage of it.
    factory.setPackagesToScan("com.wellerix.nav.analytics.dataservices");
    factory.setDataSource(dataSource);
    // The factory bean is built here and not returned as a bean, so Spring never initializes it.
    // afterPropertiesSet builds the native factory, and without it getObject would have nothing to
    // return.
    factory.afterPropertiesSet();

    return factory.getObject();
  }

  @Bean
  JpaDialect jpaDialect() {
    return new HibernateJpaDialect();
  }

  /**
   * Maps the configured database type to Spring's Database enum; for example, a value that DbType
   * resolves to POSTGRESQL gives Database.POSTGRESQL. Any other DbType is logged and thrown as a
   * RuntimeException, which makes entityManagerFactory fail and so stops startup.
   */
  private Database getJpaDatabaseType(String databaseType) {
    Database database = null;

    DbType dbType = DbType.getDbTypeFromPropertyValue(databaseType);

    switch(dbType) {
      case ORACLE:
        database = Database.ORACLE;
        break;
      case POSTGRESQL:
        database = Database.POSTGRESQL;
        break;
      case MYSQL:
        database = Database.MYSQL;
        break;
      case HSQL:
        database = Database.HSQL;
        break;
      default:
        String msg = "Received unsupported database of type: " + dbType;
        LOG.error(msg);
        throw new RuntimeException(msg);
    }

    return database;
  }

  @Bean
  public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory)
      throws Exception {
    // The PlatformTransactionManager that @EnableTransactionManagement uses for transactional
    // methods, bound to the entity manager factory above.
    return new JpaTransactionManager(entityManagerFactory);
  }

  @Bean
  CmApiClientFactory cmApiClientFactory(final NavOptions navOptions, final TrustManagerProvider trustManagerProvider) {
    // Each call of getCmApiClient builds a new client from the configured CM URL, user, password
    // and role name, and the caller owns that client.
    return new CmApiClientFactory() {

      @Override
      public CmApiClient getCmApiClient() {
        try {
          return new CmApiClient(navOptions.getCmUrl(), navOptions.getCmUser(), navOptions.getCmPassword(),
              navOptions.getRoleName(), trustManagerProvider);
        } catch (IOException e) {
          // An IOException while building the client is logged with its message and rethrown
          // unchecked by Throwables.propagate.
          LOG.error("Error encountered in creating the Cm Api Client object. Reason: " + e.getMessage());
          Throwables.propagate(e);
        }
        return null;
      }
    };
  }
}
