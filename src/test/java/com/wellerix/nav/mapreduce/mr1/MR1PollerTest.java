/*
 * Starts the job tracker server from completed-jobs.json before each test and stops it after. The
 * poller gets a mocked MRExtractorContext whose element manager finds nothing by id and whose id
 * generator is a mock; the test verifies the calls made on that mock. runImpl polls the one
 * connection given and returns a state, whose fields the test reads directly.
 */
package com.wellerix.nav.mapreduce.mr1;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.common.mapred.thrifts.HueJobClientConnectionInfo;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRExtractorContext;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.standin.mr1.JobTrackerStandInServer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Runs the poller against the job tracker stand-in (completed-jobs.json: one job ending at 1000,
 * two at 2000): every completed job's conf is read, and the state keeps the last finish time
 * with the jobs that ended then.
 */
public class MR1PollerTest {

  private JobTrackerStandInServer jobTracker;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server take a free port, which getPort reports to the poller below.
    jobTracker = new JobTrackerStandInServer(0,
        new File(getClass().getResource("completed-jobs.json").toURI()));
  }

  @After
  public void tearDown() {
    jobTracker.stop();
  }

  @Test
  public void collectsTheCompletedJobs() {
    MRExtractorContext context = mock(MRExtractorContext.class);
    when(context.getOptions()).thenReturn(mock(NavOptions.class));
    Source source = mock(Source.class);
    when(context.getSource()).thenReturn(source);
    ElementManager em = mock(ElementManager.class);
    // Every lookup by string id returns absent.
    when(em.findById(Mockito.<String>any())).thenReturn(Optional.<Entity>absent());
    when(context.getEm()).thenReturn(em);
    MRIdGenerator ids = mock(MRIdGenerator.class);
    when(context.getMrIdGenerator()).thenReturn(ids);
    when(context.getSequenceGenerator()).thenReturn(mock(SequenceGenerator.class));

    // The poller has a single connection, to the local server on the port it is listening on.
    MR1PollerState state = new MR1Poller(context, Collections.singletonList(
        new HueJobClientConnectionInfo("127.0.0.1", jobTracker.getPort(), 5000, "mapred")))
        .runImpl(null);

    // Two jobs end at 2000, the last finish time, so both of their ids are kept; the job that ends
    // at 1000 is not.
    assertEquals(2000, state.lastFinishTime);
    assertEquals(ImmutableSet.of("job_201612010800_0002", "job_201612010800_0003"),
        state.lastFinishedIDs);
    // One identity per job, built from the context's source and the job's name, mapper and
    // reducer.
    verify(ids).generateJobIdentity(source, "first", "FirstMapper", "FirstReducer");
    verify(ids).generateJobIdentity(source, "second", "SecondMapper", "SecondReducer");
    verify(ids).generateJobIdentity(source, "third", "ThirdMapper", "ThirdReducer");
  }
}
