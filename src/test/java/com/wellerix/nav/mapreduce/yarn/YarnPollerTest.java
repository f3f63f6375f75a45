package com.wellerix.nav.mapreduce.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.nav.cm.CmApiClient;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.standin.yarn.YarnStandInServer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Runs the poller's REST clients against the YARN stand-in (finished-jobs.json: one job ending at
 * 1000, two at 2000) with pages of two, so that the repeats at 2000 make it double the page.
 * The factory makes the poller also for a YARN service that has no node manager role.
 */
public class YarnPollerTest {

  /**
   * Created before and stopped after every test method.
   */
  private YarnStandInServer yarn;

  @Before
  public void setUp() throws Exception {
    // The two port arguments are 0, and no port is written into the test; the URLs below read the
    // real ports back through getHistoryPort and getRmPort.
    yarn = new YarnStandInServer(0, 0,
        new File(getClass().getResource("finished-jobs.json").toURI()));
  }

  @After
  public void tearDown() {
    // Runs even when the test fails, so a server never outlives its test.
    yarn.stop();
  }

  @Test
  public void pagesThroughTheFinishedJobsAndApps() {
    YarnExtractorContext context = mock(YarnExtractorContext.class);
    NavOptions options = mock(NavOptions.class);
    // A page size of two is smaller than the three jobs in the fixture, so the poller must ask for
    // more than one page.
    when(options.getExtractorYarnPageSize()).thenReturn(2);
    when(context.getOptions()).thenReturn(options);
    Source source = mock(Source.class);
    when(context.getSource()).thenReturn(source);
    ElementManager em = mock(ElementManager.class);
    // Every lookup by id finds nothing stored, so the poller meets each job as new and generates
    // an identity for it.
    when(em.findById(Mockito.<String>any())).thenReturn(Optional.<Entity>absent());
    Transaction transaction = mock(Transaction.class);
    // The transaction and the context hand out the same ElementManager mock.
    when(transaction.getEm()).thenReturn(em);
    when(context.getEm()).thenReturn(em);
    when(context.getTransaction()).thenReturn(transaction);
    // Kept as a local so the verify calls at the end can check each generateJobIdentity call on
    // it.
    MRIdGenerator ids = mock(MRIdGenerator.class);
    when(context.getMrIdGenerator()).thenReturn(ids);
    when(context.getSequenceGenerator()).thenReturn(mock(SequenceGenerator.class));
    // Both URLs are built from the live ports, so the poller's REST clients reach the local
    // server.
    when(context.getHistoryServerUrl()).thenReturn("http://127.0.0.1:" + yarn.getHistoryPort());
    when(context.getActiveResourceManagerUrl()).thenReturn("http://127.0.0.1:" + yarn.getRmPort());

    // No application extractors are passed, and runImpl gets null; the assertions read only the
    // state it returns.
    YarnPollerState state = new YarnPoller(context,
        Collections.<YarnApplicationExtractor>emptyList()).runImpl(null);

    assertEquals(2000, state.lastFinishedTimeForJobs);
    assertEquals(ImmutableSet.of("job_1000_0001", "job_1000_0002", "job_1000_0003"),
        state.lastFinishedJobIds);
    // Applications keep the same newest finish time as jobs, 2000.
    assertEquals(2000, state.lastFinishedTime);
    // Two application ids are kept, and application_1000_0001 is not among them.
    assertEquals(ImmutableSet.of("application_1000_0002", "application_1000_0003"),
        state.lastFinishedIds);
    // Each job was collected once, with the mapper and reducer of its own conf.
    verify(ids).generateJobIdentity(source, "first", "FirstMapper", "FirstReducer");
    verify(ids).generateJobIdentity(source, "second", "SecondMapper", "SecondReducer");
    verify(ids).generateJobIdentity(source, "third", "ThirdMapper", "ThirdReducer");
  }

  @Test
  public void makesThePollerForAServiceWithoutNodeManager() {
    // Only the role, host, config and source lookups are stubbed; every other client call returns
    // Mockito's defaults.
    CmApiClient client = mock(CmApiClient.class);
    ApiService service = mock(ApiService.class);
    // Deep stubs make chained calls on the role return further mocks instead of null, so code that
    // walks from the role to nested values does not fail.
    ApiRole role = mock(ApiRole.class, Mockito.RETURNS_DEEP_STUBS);
    // One role answers for both the job history server and the resource manager. getRolesByType
    // for any other type returns Mockito's default empty list, which gives the service with no
    // node manager role.
    when(client.getRolesByType(service, "JOBHISTORY")).thenReturn(Collections.singletonList(role));
    when(client.getRolesByType(service, "RESOURCEMANAGER"))
        .thenReturn(Collections.singletonList(role));
    when(client.getHostById(Mockito.<String>any())).thenReturn(mock(ApiHost.class));
    // Every config read on this role returns the same string, whatever key is asked for.
    when(client.getRoleConfig(Mockito.eq(role), Mockito.<String>any())).thenReturn("19888");
    SourceManager sources = mock(SourceManager.class);
    // Any source name and cluster gets the same mocked Source.
    when(sources.fetchAndUpdatePermanentSource(Mockito.eq(service), Mockito.<String>any(),
        Mockito.<ApiCluster>any())).thenReturn(mock(Source.class));
    // Most collaborators are passed as null, and getTasksInternal completes without them; the
    // empty Optional means no application-extractor factories are supplied.
    YarnExtractorFactory factory = new YarnExtractorFactory(sources, null, null, null,
        java.util.Optional.<List<YarnAppExtractorFactory>>empty(), null, mock(NavOptions.class),
        null, null, null, null, null);

    // The source map starts out empty.
    List<Runnable> tasks = factory.getTasksInternal(client, mock(ApiCluster.class), service,
        mock(HadoopConfiguration.class), mock(ElementManagerFactory.class),
        mock(RelationManagerFactory.class), new HashMap<Source, String>());

    // A single task comes back even though the service has no node manager role.
    assertEquals(1, tasks.size());
  }
}
