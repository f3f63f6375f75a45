package com.wellerix.nav.mapreduce.yarn;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.mapreduce.MRIdGenerator;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.standin.yarn.YarnStandInServer;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Runs the poller's REST clients against the YARN stand-in (finished-jobs.json: one job ending at
 * 1000, two at 2000) with pages of two, so that the repeats at 2000 make it double the page.
 */
public class YarnPollerTest {

  private YarnStandInServer yarn;

  @Before
  public void setUp() throws Exception {
    yarn = new YarnStandInServer(0, 0,
        new File(getClass().getResource("finished-jobs.json").toURI()));
  }

  @After
  public void tearDown() {
    yarn.stop();
  }

  @Test
  public void pagesThroughTheFinishedJobsAndApps() {
    YarnExtractorContext context = mock(YarnExtractorContext.class);
    NavOptions options = mock(NavOptions.class);
    when(options.getExtractorYarnPageSize()).thenReturn(2);
    when(context.getOptions()).thenReturn(options);
    Source source = mock(Source.class);
    when(context.getSource()).thenReturn(source);
    ElementManager em = mock(ElementManager.class);
    when(em.findById(Mockito.<String>any())).thenReturn(Optional.<Entity>absent());
    Transaction transaction = mock(Transaction.class);
    when(transaction.getEm()).thenReturn(em);
    when(context.getEm()).thenReturn(em);
    when(context.getTransaction()).thenReturn(transaction);
    MRIdGenerator ids = mock(MRIdGenerator.class);
    when(context.getMrIdGenerator()).thenReturn(ids);
    when(context.getSequenceGenerator()).thenReturn(mock(SequenceGenerator.class));
    when(context.getHistoryServerUrl()).thenReturn("http://127.0.0.1:" + yarn.getHistoryPort());
    when(context.getActiveResourceManagerUrl()).thenReturn("http://127.0.0.1:" + yarn.getRmPort());

    YarnPollerState state = new YarnPoller(context,
        Collections.<YarnApplicationExtractor>emptyList()).runImpl(null);

    assertEquals(2000, state.lastFinishedTimeForJobs);
    assertEquals(ImmutableSet.of("job_1000_0001", "job_1000_0002", "job_1000_0003"),
        state.lastFinishedJobIds);
    assertEquals(2000, state.lastFinishedTime);
    assertEquals(ImmutableSet.of("application_1000_0002", "application_1000_0003"),
        state.lastFinishedIds);
    // Each job was collected once, with the mapper and reducer of its own conf.
    verify(ids).generateJobIdentity(source, "first", "FirstMapper", "FirstReducer");
    verify(ids).generateJobIdentity(source, "second", "SecondMapper", "SecondReducer");
    verify(ids).generateJobIdentity(source, "third", "ThirdMapper", "ThirdReducer");
  }
}
