/*
 * Runs SolrSchemaUpgrade end to end against a real Solr served from Jetty, starting at schema
 * version 0 and expecting version 1 afterwards. The test builds a nav home holding schema dirs 0
 * and 1 from the shipped dir, starts Solr on a copy of dir 0 and indexes one document. After the
 * upgrade it checks four things: the version has moved, the document was indexed again under the
 * restored copyField, non-ASCII text survived, and the upgrade status table holds no rows. The
 * options come from the Spring test context and are stubbed here to point at these directories.
 */
package com.wellerix.nav.server;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.inject.Inject;
import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.servlet.SolrDispatchFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * An upgrade from an older Solr schema dir: Solr runs schema 0 (a copy of the shipped dir 1 that
 * does not copy tags into searchableTags), the nav home holds dirs 0 and 1, and dir 1's
 * nav_elements/1.solr names the documents to index again. Solr is served as the server serves it
 * (dispatch filter and schema REST servlet under /solr), on the "mem" database.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = DataSourceConfiguration.class)
public class SolrSchemaUpgradeTest {
  @Inject private NavOptions options;
  @Inject private DataSource dataSource;
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void upgradeFromOlderSchemaDirEndsOnTheNewSchema() throws Exception {
    File shipped = new File("src/main/solr/1");
    File navHome = tmp.newFolder("nav-home");
    File older = new File(navHome, "solr/0");
    FileUtils.copyDirectory(shipped, older);
    File schema = new File(older, "nav_elements/conf/element_schema.xml");
    // Renaming nav_elements-1 to nav_elements-0 gives this copy the older version, as the check
    // before the upgrade confirms. Removing the tags copyField keeps searchableTags empty until
    // the document is indexed again.
    FileUtils.writeStringToFile(schema, FileUtils.readFileToString(schema, "UTF-8")
        .replace("nav_elements-1", "nav_elements-0")
        .replace("<copyField source=\"tags\" dest=\"searchableTags\"/>", ""), "UTF-8");
    FileUtils.copyDirectory(shipped, new File(navHome, "solr/1"));
    // The 1.solr file holds the query tags:*, selecting every document that has tags for indexing
    // again.
    FileUtils.writeStringToFile(new File(navHome, "solr/1/nav_elements/1.solr"), "tags:*\n",
        "UTF-8");
    File solrHome = tmp.newFolder("solr");
    // Solr starts from the older schema dir, as an installation not yet upgraded would.
    FileUtils.copyDirectory(older, solrHome);
    when(options.getNavHome()).thenReturn(navHome.getPath());
    when(options.getSolrHome()).thenReturn(solrHome.getPath());

    // The Solr dispatch filter finds its home through the solr.solr.home system property, so the
    // property has to be set before jetty.start.
    System.setProperty("solr.solr.home", solrHome.getPath());
    // Port 0 lets Jetty pick a free port; the actual port is read back from the first connector.
    Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler solr = new ServletContextHandler(jetty, "/solr");
    // The schema REST servlet answers under /solr/schema, and the dispatch filter handles every
    // other path under /solr.
    solr.addServlet("org.restlet.ext.servlet.ServerServlet", "/schema/*").setInitParameter(
        "org.restlet.application", "org.apache.solr.rest.SolrSchemaRestApi");
    solr.addFilter(SolrDispatchFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
    jetty.start();
    try {
      String url = "http://127.0.0.1:"
          + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/solr";
      HttpSolrServer admin = new HttpSolrServer(url);
      HttpSolrServer elements = new HttpSolrServer(url + "/nav_elements");
      SolrInputDocument doc = new SolrInputDocument();
      doc.setField("id", 1L);
      doc.setField("identity", "e1");
      doc.setField("tags", "finance");
      doc.setField("description", "Caf\u00e9 sales");
      // The tags value finance is stored, but under schema 0 it is not copied into searchableTags.
      elements.add(doc);
      elements.commit();
      assertEquals(0, SolrAdminRequest.getCurrentSchemaVersion(admin));

      NavServer server = mock(NavServer.class);
      when(server.getConfig()).thenReturn(options);
      when(server.getDataSource()).thenReturn(dataSource);
      // upgradeSolr receives the admin client, the element and relation clients, and the JDBC
      // template on the same data source that the final check reads.
      new SolrSchemaUpgrade(server, null).upgradeSolr(admin, elements,
          new HttpSolrServer(url + "/nav_relations"), new NamedParameterJdbcTemplate(dataSource));

      assertEquals(1, SolrAdminRequest.getCurrentSchemaVersion(admin));
      // indexed again under schema 1, which copies tags into searchableTags
      assertEquals(1L, elements.query(new SolrQuery("searchableTags:fin")).getResults()
          .getNumFound());
      // non-ASCII text comes back unchanged from the upgrade table
      assertEquals("Caf\u00e9 sales", elements.query(new SolrQuery("identity:e1")).getResults()
          .get(0).getFieldValue("description"));
      // After a completed upgrade, SOLR_UPGRADE_STATUS is expected to hold no rows.
      assertEquals(0, new JdbcTemplate(dataSource).queryForObject(
          "SELECT COUNT(*) FROM SOLR_UPGRADE_STATUS", Integer.class).intValue());
    } finally {
      // Jetty is stopped even when an assertion fails, which releases the port and the Solr cores.
      jetty.stop();
    }
  }
}
