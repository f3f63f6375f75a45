/*
 * Test configuration that backs the element and relation stores with two cores of one embedded
 * Solr instance, built in a temporary directory. It mocks the Solr admin server and supplies no
 * extra entity filters. When NavOptions enables embedded JMS, it also starts an in-memory ActiveMQ
 * broker for a JmsTemplate. Both store beans share lazy setup through initSolr. The PreDestroy
 * hook removes the temporary directory and stops the broker when the context closes.
 */
package com.wellerix.nav.integration;

import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Throwables;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Named;
import javax.jms.ConnectionFactory;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.core.CoreContainer;
import org.mockito.Mockito;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

@Configuration
public class MockConfigurationEmbeddedSolr extends AbstractConfiguration {
  private static final Logger LOG = Logger.getLogger(MockConfigurationEmbeddedSolr.class);

  private File solrDir;

  private SolrServer relationStore;

  private SolrServer elementStore;

  /**
   * Lets the second store bean reuse the container that the first one built.
   */
  private boolean isInitialized;

  @Inject
  private NavOptions navOptions;

  private BrokerService broker;

  MockConfigurationEmbeddedSolr() {
  }

  @Bean
  @Named("elementStore")
  public SolrServer elementStore() {
    // Whichever store bean Spring creates first builds the container; the other finds it already
    // initialized and only returns its field.
    initSolr();
    return elementStore;
  }

  @Bean
  @Named("relationStore")
  public SolrServer relationStore() {
    initSolr();
    return relationStore;
  }

  @Bean
  @Named("solrAdminServer")
  public HttpSolrServer adminServer() {
    return Mockito.mock(HttpSolrServer.class);
  }

  @Bean(name = "additionalFilters")
  public List<EntityFilters.FilterConfig> getAdditionalFilters() {
    return Collections.emptyList();
  }
  
  @PreDestroy
  public void destroyEmbeddedSolr() throws Exception {
    // solrDir stays null when neither store bean was created, and then there is nothing to delete.
    if (solrDir != null) {
      try {
        FileUtils.deleteDirectory(solrDir);
      } catch (IOException e) {
        // no big deal
      }
    }
    // broker is null when embedded JMS was disabled, because jmsTemplate then starts nothing.
    if(broker != null) {
       broker.stop();
    }
  }

  /**
   * Initializes this embedded solr server once, on first use by either store bean.
   */
  private synchronized void initSolr() {

    if (isInitialized) {
      return;
    }

    // create a temporary directory
    solrDir = Files.createTempDir();

    // copy into this temp folder the solr folder containing the solrhome with the schema
    // and config for the system solr servers
    try {
      // Copies the Solr home from search-schema/solr/1 on the classpath. getFile requires that
      // resource to exist as a directory on the file system, not inside a jar.
      File searchSchemaDir = new ClassPathResource("search-schema").getFile();
      File subdir = new File(searchSchemaDir, "solr");
      FileUtils.copyDirectory(new File(subdir, "1"), solrDir);
    } catch (IOException e) {
      // Throwables.propagate rethrows the IOException wrapped in a RuntimeException, so a failed
      // copy aborts bean creation.
      Throwables.propagate(e);
    }
    // The container loads the cores found in the copied Solr home, and the two servers below
    // address them by name.
    CoreContainer container = new CoreContainer(solrDir.getAbsolutePath());
    container.load();
    this.relationStore = new EmbeddedSolrServer(container, "nav_relations");
    this.elementStore = new EmbeddedSolrServer(container, "nav_elements");
    // The flag is set last, so an exception above leaves it false and a later call tries again
    // with a new temporary directory.
    this.isInitialized = true;
  }

  @Bean
  @Named("jmsTemplate")
  public JmsTemplate jmsTemplate() throws Exception {
    if (navOptions.isEmbeddedJMSEnabled()) {
      // Start activemq broker
      broker = new BrokerService();
      broker.setUseJmx(false);
      broker.setPersistent(false);
      broker.addConnector("vm://localhost");
      broker.start();

      String brokerUrl = "vm://localhost";
      ConnectionFactory amqConnectionFactory = new ActiveMQConnectionFactory(
          navOptions.getJmsBrokerUser(),
          navOptions.getJmsBrokerPass(), brokerUrl);
      CachingConnectionFactory cachingFactory = new CachingConnectionFactory(
          amqConnectionFactory);
      // The caching factory reuses one connection and keeps up to 100 sessions cached instead of
      // opening a session for every send.
      cachingFactory.setSessionCacheSize(100);
      ActiveMQQueue queue = new ActiveMQQueue(navOptions.getJmsBrokerQueue());
      JmsTemplate jmsTemplate = new JmsTemplate(cachingFactory);
      // Sends that name no destination go to the queue named in NavOptions.
      jmsTemplate.setDefaultDestination(queue);
      return jmsTemplate;
    }

    // With embedded JMS disabled, no broker is started and the bean is null.
    return null;
  }
}
