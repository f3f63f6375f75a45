package com.wellerix.nav.oozie.extractor;

import static org.mockito.Matchers.argThat;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.oozie.CmOozieExtractorContext;
import com.wellerix.standin.oozie.OozieStandInServer;
import com.google.common.collect.Sets;

import java.io.File;

import org.apache.oozie.client.AuthOozieClient;
import org.apache.oozie.client.WorkflowJob;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentMatcher;

/**
 * Runs the extractor's Oozie client against the Oozie stand-in (workflows.json: a finished
 * workflow with a map-reduce action, a finished one with an fs action only, and a running one
 * whose map-reduce action is done) with pages of two.
 */
public class OozieExtractorTest {

  /**
   * The finished map-reduce workflow and the running one; the fs-only workflow never appears in
   * the expected DAO calls.
   */
  private static final String WF_MR = "0000001-000000000000000-oozie-oozi-W";
  private static final String WF_RUNNING = "0000003-000000000000000-oozie-oozi-W";

  private OozieStandInServer oozie;

  @Before
  public void setUp() throws Exception {
    oozie = new OozieStandInServer(0,
        new File(getClass().getResource("workflows.json").toURI()));
  }

  @After
  public void tearDown() {
    oozie.stop();
  }

  @Test
  public void extractsTheWorkflowsWithSupportedActionsAndRevisitsTheRunningOne() throws Exception {
    String url = "http://127.0.0.1:" + oozie.getPort() + "/oozie";
    CmOozieExtractorContext context = mock(CmOozieExtractorContext.class);
    ExtractorStateStore stateStore = mock(ExtractorStateStore.class);
    OozieExtractorState saved = new OozieExtractorState();
    // A workflow left unfinished by the last run that the server no longer knows (E0604).
    saved.unfinishedWorkflowIds = Sets.newHashSet("0000009-000000000000000-oozie-oozi-W");
    // The state is keyed by the URL plus a trailing slash; with any other key this stub would not
    // match and load would return Mockito's default null instead of saved.
    when(stateStore.load(OozieExtractorState.class, url + "/")).thenReturn(saved);
    when(context.getStateStore()).thenReturn(stateStore);
    Source source = mock(Source.class);
    when(context.getSource()).thenReturn(source);
    when(context.getExtractorRunId()).thenReturn("run-1");
    OozieExtractorReporter reporter = mock(OozieExtractorReporter.class);
    when(context.getReporter()).thenReturn(reporter);
    OozieExtractorDao dao = mock(OozieExtractorDao.class);
    // A real AuthOozieClient talks HTTP to the local server, while extraction results go only to
    // the mocked DAO.
    OozieExtractor extractor = new OozieExtractor(context, 2, new AuthOozieClient(url), dao);

    // The order matters: loadState brings in the saved unfinished id, so the first re-extract
    // meets an id the server no longer knows and must get past it without a DAO call.
    // extractWorkflows then finds the fixture's workflows, and the second re-extract revisits the
    // running one.
    extractor.loadState();
    extractor.reExtractUnfinishedWorkflows();
    extractor.extractWorkflows();
    extractor.reExtractUnfinishedWorkflows();

    // The finished map-reduce workflow is extracted once.
    verify(dao).extractWorkflow(argThat(hasId(WF_MR)), eq("<workflow-app name=\"wf-mr\"/>"),
        eq(source), eq("run-1"), eq(reporter));
    // Twice: once when first extracted and once more from the unfinished set on the second
    // re-extract.
    verify(dao, times(2)).extractWorkflow(argThat(hasId(WF_RUNNING)),
        eq("<workflow-app name=\"wf-running\"/>"), eq(source), eq("run-1"),
        eq(reporter));
    // Nothing else reached the DAO, so neither the fs-only workflow nor the unknown saved id was
    // extracted.
    verifyNoMoreInteractions(dao);
  }

  /**
   * Matches any WorkflowJob with the given id; the instanceof check makes null or another type a
   * non-match instead of an exception.
   */
  private static ArgumentMatcher<WorkflowJob> hasId(final String id) {
    return new ArgumentMatcher<WorkflowJob>() {
      @Override
      public boolean matches(Object job) {
        return job instanceof WorkflowJob && id.equals(((WorkflowJob) job).getId());
      }
    };
  }
}
