/*
 * Supplies Spring beans shared by the integration-test configurations: an in-process web client, a
 * SourceManager built for unit-test mode, fresh push-extractor managers, Mockito mocks for
 * cluster-facing helpers, and a JSON mapper. The class is abstract and has no configuration
 * annotation of its own, so it is used through subclasses that add the storage and messaging
 * beans. Spring resolves the SourceManager method's parameters from whatever beans the full
 * context provides, including beans defined by those subclasses.
 */
package com.wellerix.nav.integration;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.nav.extract.ClusterIdGenerator;
import com.wellerix.nav.extract.SourceIdGeneratorFactory;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ClusterManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.ExecEnvironment;
import com.wellerix.nav.persist.PushExtractorIterationGenerator;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.pushextractor.PushExtractorManager;
import com.wellerix.nav.pushextractor.spark.SparkPushExtractorManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.ssl.TrustManagerProvider;
import com.wellerix.nav.utils.CdhExecutorFactory;
import com.wellerix.nav.utils.ElementReaders;
import com.wellerix.nav.utils.HueUtility;
import com.wellerix.nav.utils.ServiceConfigCache;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Named;

import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.local.LocalConduit;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;

public abstract class AbstractConfiguration {

  /**
   * Filled from the schemaDir JVM system property when the context is built.
   */
  @Value("#{systemProperties.schemaDir}")
  String schemaPath;

  //Solr client
  @Bean
  @Named("solrWebClient")
  public WebClient solrWebClient() {
    WebClient solrWebClient = WebClient.create("local://test");
    WebClient.getConfig(solrWebClient)
        .getRequestContext()
        .put(LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);

    return solrWebClient;
  }

  @Bean
  public SourceManager sourceManager(ElementManagerFactory emf,
      RelationManagerFactory rmf,
      SequenceGenerator sequenceGenerator,
      PushExtractorIterationGenerator iterGen,
      SourceIdGeneratorFactory sourceIdGeneratorFactory,
      CdhExecutorFactory executorFactory,
      NavOptions options ,
      ClusterIdGenerator clusterIdGenerator,
      ClusterManager clusterManager) {
    // ExecEnvironment.UNIT_TEST is the only argument that does not come from the context; every
    // other dependency is injected by Spring.
    SourceManager sourceManager = new SourceManager(emf,
        rmf,
        sequenceGenerator,
        iterGen,
        sourceIdGeneratorFactory,
        executorFactory,
        options,
        clusterIdGenerator,
        clusterManager,
        ExecEnvironment.UNIT_TEST);
    return sourceManager;
  }

  @Bean
  public PushExtractorManager pushExtractorManager() {
    // Each bean method returns a new, unconfigured instance, and Spring keeps it as a singleton
    // for the whole context.
    PushExtractorManager pushExtractorManager = new PushExtractorManager();
    return pushExtractorManager;
  }

  @Bean
  public SparkPushExtractorManager sparkPushExtractorManager() {
    SparkPushExtractorManager sparkPushExtractorManager = new SparkPushExtractorManager();
    return sparkPushExtractorManager;
  }

  @Bean
  public CdhExecutorFactory getCdhExecutorFactory() {
    // Mockito mocks answer every call with defaults such as null, zero, false or an empty
    // collection, so code that reaches these helpers never touches a real cluster.
    return Mockito.mock(CdhExecutorFactory.class);
  }

  @Bean
  public ElementReaders getElementReaders() {
    return Mockito.mock(ElementReaders.class);
  }

  @Bean
  public ServiceConfigCache getServiceConfigCache() {
    return Mockito.mock(ServiceConfigCache.class);
  }

  @Bean
  public TrustManagerProvider getTrustManagerProvider() throws IOException,
      GeneralSecurityException {
    // Returns null, so any bean that takes a TrustManagerProvider receives null instead of a
    // provider.
    return null;
  }

  @Bean
  public HueUtility getHueUtility() {
    return Mockito.mock(HueUtility.class);
  }

  @Bean
  public ObjectMapper objectMapper() {
    ObjectMapper objectMapper = new ApiObjectMapper();
    // Dates are written as text instead of epoch numbers.
    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    // Deserialization failures surface as their original exceptions instead of being wrapped.
    objectMapper.configure(DeserializationFeature.WRAP_EXCEPTIONS, false);
    // The Joda module lets the mapper read and write Joda types such as Instant.
    objectMapper.registerModule(new JodaModule());
    return objectMapper;
  }
}
