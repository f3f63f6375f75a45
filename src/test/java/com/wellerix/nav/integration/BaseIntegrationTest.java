/*
 * Gives each JUnit test new element and relation managers, freshly registered sources and an empty
 * store, and closes and resets them after the test. Subclasses receive the factories and managers
 * through Spring injection and can count on the store holding only what the test itself writes.
 */
package com.wellerix.nav.integration;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.server.NavOptions;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;

public abstract class BaseIntegrationTest {
  @Inject
  protected ElementManagerFactory emf;

  @Inject
  protected RelationManagerFactory rmf;

  @Inject
  protected SourceManager srcMgr;

  @Inject
  protected NavOptions navOptions;

  @Inject
  protected SequenceGenerator sequenceGenerator;

  protected ElementManager em;

  protected RelationManager rm;

  protected static String genericExtractorRunId = "x##0"; // Dummy extractor and run
                                                          // identifier to be given to all our
                                                          // test relations

  protected Map<SourceType, Source> sources;

  @Before
  public void baseSetUp() {
    // New managers for each test keep transactions from leaking between tests; the matching close
    // calls are in baseCleanUp.
    this.em = emf.createElementManager();
    this.rm = rmf.createRelationManager();

    // Besides returning the map, this sets TestUtils' static source fields, which helpers such as
    // createJob and createHdfsEntity read.
    this.sources = TestUtils.createSources(srcMgr, new ClusterIdBasedSourceIdGenerator());

    // Delete everything from the store
    em.begin(true);
    rm.begin(true);

    // The query matches every document and wipes data left by earlier tests. Committing both
    // managers makes the deletion visible before the test body runs.
    em.deleteByQuery("*:*");
    rm.deleteByQuery("*:*");
    em.commit(true);
    rm.commit(true);

  }

  @After
  public void baseCleanUp() {
    // closeQuietly ignores close failures, so a failing close cannot hide the test's own result.
    IOUtils.closeQuietly(em);
    IOUtils.closeQuietly(rm);
    // Clears the cached sources and uninitializes the manager so that sources from this test do
    // not carry over into the next setup.
    srcMgr.resetSourceCache();
    srcMgr.unInitialize();
  }
}
