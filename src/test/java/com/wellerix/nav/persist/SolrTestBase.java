/*
 * Starts one Jetty-hosted Solr per test class from a temporary copy of the classpath "solr"
 * configuration, with the schema REST API mounted and managed-schema edits enabled. Subclasses
 * reach it through getSolrServer or getHttpSolrServer. The server is stopped and the temporary
 * directory deleted once the class finishes.
 */
package com.wellerix.nav.persist;

import com.carrotsearch.ant.tasks.junit4.dependencies.com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import java.io.File;
import java.util.SortedMap;

import org.apache.commons.io.FileUtils;
import org.apache.solr.SolrTestCaseJ4;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.util.RestTestBase;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.restlet.ext.servlet.ServerServlet;
import org.springframework.core.io.ClassPathResource;

/**
 * Base class for Solr tests.
 */
@SolrTestCaseJ4.SuppressSSL
public abstract class SolrTestBase extends RestTestBase {

  private static File dstSolrDir;

  @BeforeClass
  public static void setup() throws Exception {
    // getFile needs the "solr" resource to exist as a real directory on disk.
    File solrDir = new ClassPathResource("solr").getFile();

    // Copy the contents of the configuration into a tmp dir.
    dstSolrDir = Files.createTempDir();
    // Tests add fields to the schema, so they work on this copy and leave the classpath
    // configuration unchanged.
    FileUtils.copyDirectory(solrDir, dstSolrDir);
    SortedMap<ServletHolder, String> extraServlets = Maps.newTreeMap();
    ServletHolder solrRestApi = new ServletHolder("SolrSchemaRestApi",
        ServerServlet.class);
    // The Restlet servlet reads this init parameter to choose the application class it serves.
    solrRestApi.setInitParameter("org.restlet.application",
        "org.apache.solr.rest.SolrSchemaRestApi");
    // Schema requests such as field reads and additions are routed to this servlet.
    extraServlets.put(solrRestApi, "/schema/*");

    // Enable Solr Schema Updates
    System.setProperty("managed.schema.mutable", "true");
    createJettyAndHarness(dstSolrDir.getAbsolutePath(),
        "solrconfig.xml", "nav_elements", null, true,
        extraServlets);
  }

  /**
   * Builds the HTTP client that the base class hands out, pointed at the running Jetty's base URL.
   */
  @Override
  public SolrServer createNewSolrServer() {
    try {
      // setup the server...
      String url = jetty.getBaseUrl().toString();
      HttpSolrServer s = new HttpSolrServer(url);
      s.setConnectionTimeout(DEFAULT_CONNECTION_TIMEOUT);
      s.setDefaultMaxConnectionsPerHost(100);
      s.setMaxTotalConnections(100);
      return s;
    } catch (Exception ex) {
      // Rethrows checked exceptions unchecked, because the overridden method declares none.
      throw Throwables.propagate(ex);
    }
  }

  /**
   * Simple wrapper so that SolrAdminHTTP requests can get to the underlying
   * HttpSolrServer implementation.
   *
   * @return returns this class's internal server instance.
   */
  public HttpSolrServer getHttpSolrServer() {
    // The cast holds only while getSolrServer returns the server built by createNewSolrServer.
    return (HttpSolrServer) getSolrServer();
  }

  @AfterClass
  public static void cleanupSolr() throws Exception {
    if (jetty != null) {
      jetty.stop();
      // Clearing the static fields stops a later test class from reusing a stopped server or
      // harness.
      jetty = null;
    }
    restTestHarness = null;
    FileUtils.deleteDirectory(dstSolrDir);
  }


}
