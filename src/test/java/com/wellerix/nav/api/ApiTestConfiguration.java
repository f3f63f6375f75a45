/*
 * Spring test configuration behind the API tests, supplying three things. It provides the two
 * object mappers taken from ApiConfiguration, with its actionsRegistry set by reflection. It
 * registers a post-processor that stubs the mocked NavOptions bean with the defaults of a real
 * NavOptions built from minimal settings. It serves a WebClient aimed at a local JDK HttpServer,
 * which answers schema-field requests from the embedded Solr cores. solrWebClient starts that
 * server and stopSolrHttp stops it when the context shuts down.
 */
package com.wellerix.nav.api;

import static org.mockito.Mockito.when;

import com.wellerix.nav.actions.impl.ActionsRegistry;
import com.wellerix.nav.server.NavOptions;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;
import javax.inject.Named;
import javax.ws.rs.core.MediaType;

import org.apache.commons.configuration.BaseConfiguration;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.schema.SchemaField;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The object mappers of ApiConfiguration, whose other beans need a running Solr server and JNDI
 * (the embedded Solr layer below gives the stores instead), and Solr's HTTP schema API.
 */
@Configuration
public class ApiTestConfiguration {

  /**
   * Each call makes a new ApiConfiguration outside Spring, so its injected field must be set by
   * reflection; only its mapper factory methods are used.
   */
  private ApiConfiguration api(ActionsRegistry actionsRegistry) {
    ApiConfiguration api = new ApiConfiguration();
    ReflectionTestUtils.setField(api, "actionsRegistry", actionsRegistry);
    return api;
  }

  /**
   * The mocked options answer as a server's defaults do where the API's beans read them.
   */
  @Bean
  public static BeanFactoryPostProcessor serverDefaults() {
    // The bean method is static so Spring can run the post-processor before this configuration
    // class is instantiated.
    return new BeanFactoryPostProcessor() {
      @Override
      public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // A fresh temp directory serves as both home and data directory, so nothing touches a real
        // installation.
        BaseConfiguration settings = new BaseConfiguration();
        File home = Files.createTempDir();
        settings.setProperty("nav.home", home.getPath());
        settings.setProperty("nav.data.dir", home.getPath());
        settings.setProperty("nav.cm_url", "http://127.0.0.1:7180/");
        settings.setProperty("nav.cm_user", "admin");
        settings.setProperty("nav.cm_password", "admin");
        NavOptions server;
        try {
          // The constructor's IOException is rethrown unchecked because postProcessBeanFactory
          // cannot declare it.
          server = new NavOptions(settings);
        } catch (IOException e) {
          throw new IllegalStateException(e);
        }
        // The NavOptions bean must be a Mockito mock; stubbing anything else with when() fails.
        NavOptions options = beanFactory.getBean(NavOptions.class);
        // Each getter the API's beans read answers with the value the real NavOptions computes
        // from the settings above.
        when(options.getEnableBusinessMetadataBkp())
            .thenReturn(server.getEnableBusinessMetadataBkp());
        when(options.getUnconnectedUsageTypesToRemove())
            .thenReturn(server.getUnconnectedUsageTypesToRemove());
        when(options.isLineageExportApiEnabled()).thenReturn(server.isLineageExportApiEnabled());
        when(options.getLineageExportApiBatchSize())
            .thenReturn(server.getLineageExportApiBatchSize());
        when(options.getLineageExportMaxQueueSize())
            .thenReturn(server.getLineageExportMaxQueueSize());
        when(options.getLineageExportWriterBatchSize())
            .thenReturn(server.getLineageExportWriterBatchSize());
      }
    };
  }

  /**
   * Kept in a field so stopSolrHttp can shut the server down.
   */
  private HttpServer solrHttp;

  /**
   * Solr's schema API as the server reaches it over HTTP (GET /{core}/schema/fields): the
   * embedded cores' fields with the properties Solr reports for them.
   */
  @Bean
  public WebClient solrWebClient(@Named("elementStore") SolrServer elementStore)
      throws IOException {
    // Requires the elementStore bean to be an EmbeddedSolrServer; the handler reads cores from its
    // container.
    final CoreContainer cores = ((EmbeddedSolrServer) elementStore).getCoreContainer();
    // Port 0 lets the system choose a free port, read back when building the client; a backlog of
    // 0 means the system default.
    solrHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path under "/" gets the same handling: the schema fields of the core the path names.
    solrHttp.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        List<Object> fields = Lists.newArrayList();
        // The first path segment names the core: "/entities/schema/fields" splits into "",
        // "entities", "schema", "fields", so index 1 is "entities". Closing the core releases the
        // reference getCore took.
        try (SolrCore core = cores.getCore(exchange.getRequestURI().getPath().split("/")[1])) {
          for (SchemaField field : core.getLatestSchema().getFields().values()) {
            Map<String, Object> properties = Maps.newLinkedHashMap();
            // Each field becomes an ordered map of the named properties Solr reports for it.
            for (Map.Entry<String, Object> property : field.getNamedPropertyValues(false)) {
              properties.put(property.getKey(), property.getValue());
            }
            fields.add(properties);
          }
        }
        // The body copies the shape of Solr's schema response, a responseHeader with status 0 and
        // a fields list.
        byte[] body = new ObjectMapper().writeValueAsBytes(ImmutableMap.of(
            "responseHeader", ImmutableMap.of("status", 0), "fields", fields));
        exchange.getResponseHeaders().add("Content-Type", MediaType.APPLICATION_JSON);
        // The exact length is sent before the body is written, so the client reads a fixed-length
        // response.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    solrHttp.start();
    // The Jackson provider lets callers read the JSON answer into Java objects.
    return WebClient.create("http://127.0.0.1:" + solrHttp.getAddress().getPort(),
        Collections.singletonList(new JacksonJsonProvider()))
        .accept(MediaType.APPLICATION_JSON_TYPE);
  }

  @PreDestroy
  public void stopSolrHttp() {
    // The server is null if solrWebClient was never called, for example when its bean failed to
    // build.
    if (solrHttp != null) {
      solrHttp.stop(0);
    }
  }

  @Bean
  public ObjectMapper navigatorObjectMapper(ActionsRegistry actionsRegistry) {
    return api(actionsRegistry).navigatorObjectMapper();
  }

  @Bean
  public ObjectMapper navigatorLineageObjectMapper(ActionsRegistry actionsRegistry) {
    return api(actionsRegistry).navigatorLineageObjectMapper();
  }
}
