/*
 * Checks that NavInfraEventDispatcher calls listeners by dispatch level and keeps going after one
 * of them throws. The listeners are Mockito mocks whose only stubbed method is getDispatchLevel.
 */
package com.wellerix.nav.events;

import com.google.common.collect.ImmutableList;

import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrServer;
import org.junit.Test;
import org.mockito.InOrder;
import org.mockito.Mockito;

public class NavInfraEventDispatcherTest {

  @Test
  public void testLevelOneFirstAndFailureDoesNotStopOthers() {
    NavInfraEventListener last = listener(NavInfraEventListener.Level.FINAL);
    NavInfraEventListener failing = listener(NavInfraEventListener.Level.ONE);
    Mockito.doThrow(new IllegalStateException()).when(failing).onSolrUpgradeCompletion();
    NavInfraEventListener first = listener(NavInfraEventListener.Level.ONE);

    // Listeners are passed as last, failing, first, but the expected calls run failing, first,
    // last. So ONE runs before FINAL, listeners within a level keep list order, and the exception
    // from failing stops none of the others; dispatch(true) must not call onSolrStart.
    new NavInfraEventDispatcher(ImmutableList.of(last, failing, first),
        Mockito.mock(DataSource.class), Mockito.mock(SolrServer.class)).dispatch(true);

    InOrder inOrder = Mockito.inOrder(failing, first, last);
    inOrder.verify(failing).onSolrUpgradeCompletion();
    inOrder.verify(first).onSolrUpgradeCompletion();
    inOrder.verify(last).onSolrUpgradeCompletion();
    Mockito.verify(last, Mockito.never()).onSolrStart();
  }

  private static NavInfraEventListener listener(NavInfraEventListener.Level level) {
    NavInfraEventListener listener = Mockito.mock(NavInfraEventListener.class);
    Mockito.when(listener.getDispatchLevel()).thenReturn(level);
    return listener;
  }
}
