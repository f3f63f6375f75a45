/*
 * Checks NavServerUtil.getNumDocs against the nav_elements Solr core served by SolrTestBase's
 * Jetty. Before the tests, the core is filled from the elements.json classpath resource and
 * committed. Afterwards every document is deleted and the client is shut down. The expected counts
 * depend on the contents of that fixture.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.persist.SolrTestBase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collection;

import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;

public class NavServerUtilTest extends SolrTestBase {

  /**
   * Client bound to the nav_elements core, used only to load and clear the fixture; the tests
   * query through getSolrServer() instead.
   */
  private static HttpSolrServer elementCore;

  @BeforeClass
  public static void addDocuments() throws Exception {
    elementCore = new HttpSolrServer(new StringBuilder().append(jetty.getBaseUrl().toString())
      .append("/")
      .append("nav_elements")
      .toString());

    File elementJson = new ClassPathResource("elements.json").getFile();
    elementCore.add(getSolrDocs(elementJson));
    // Commits so the added documents are visible to the counting queries.
    elementCore.commit();
  }

  @AfterClass
  public static void deleteDocuments() throws Exception {
    elementCore.deleteByQuery("*:*");
    elementCore.commit();
    elementCore.shutdown();
  }

  private static Collection<SolrInputDocument> getSolrDocs(File jsonFile) throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // Jackson reads the file as a JSON array of documents, and each one is converted to an input
    // document for indexing.
    SolrDocument[] docs = mapper.readValue(jsonFile, SolrDocument[].class);
    Collection<SolrInputDocument> ret = Lists.<SolrInputDocument>newArrayListWithCapacity(docs.length);
    for (SolrDocument doc : docs) {
      ret.add(ClientUtils.toSolrInputDocument(doc));
    }
    return ret;
  }

  @Test
  public void getNumDocs() throws Exception {
    long numDocs = NavServerUtil.getNumDocs(getSolrServer(), "nav_elements");
    // Total number of documents loaded from elements.json.
    Assert.assertEquals(1808, numDocs);
  }

  @Test
  public void getNumDocsWithQuery() throws SolrServerException {
    long numDocs = NavServerUtil.getNumDocs(getSolrServer(), "nav_elements",
      "sourceType:HDFS");
    // The subset of those documents whose sourceType is HDFS.
    Assert.assertEquals(1759, numDocs);
  }

  @Test(expected = HttpSolrServer.RemoteSolrException.class)
  public void getNumDocsWithInvalidQuery() throws SolrServerException {
    NavServerUtil.getNumDocs(getSolrServer(), "nav_elements",
      "invalidField:HDFS");
  }
}
