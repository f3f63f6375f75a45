/*
 * Checks that the SolrStatsGenerator task counts every document in the element store and the
 * relation store and publishes both counts as attributes of an MXBean on the platform MBean
 * server. The mocks return 4 then 7 elements and 1 then 2 relations, so a second run shows that
 * the registered bean is updated and not fixed by the first run. The finally block unregisters the
 * bean, so later tests in the JVM start without it.
 */
package com.wellerix.nav.stats.generators.solr;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.scheduler.SchedulerThreadPools;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.stats.service.StatsPublisher;
import com.wellerix.nav.stats.service.StatsService;
import com.wellerix.nav.stats.service.jmx.JMXStatsPublisher;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class SolrStatsGeneratorTest {

  @Test
  public void testCountsOfBothStoresArePublishedOverJmx() throws Exception {
    ElementManagerFactory emf = mock(ElementManagerFactory.class);
    RelationManagerFactory rmf = mock(RelationManagerFactory.class);
    ElementManager em = mock(ElementManager.class);
    RelationManager rm = mock(RelationManager.class);
    when(emf.createElementManager()).thenReturn(em);
    when(rmf.createRelationManager()).thenReturn(rm);
    // With consecutive stubs, the first call returns 4 and every later call returns 7.
    when(em.queryForCount("*:*")).thenReturn(4L, 7L);
    when(rm.queryForCount("*:*")).thenReturn(1L, 2L);
    SchedulerThreadPools pools = mock(SchedulerThreadPools.class);
    // A mock executor never runs anything, so the task runs only when the test calls it through
    // getTask.
    when(pools.getPool("stats_thread_pool")).thenReturn(mock(ScheduledExecutorService.class));
    SolrStatsGenerator generator = new SolrStatsGenerator(emf, rmf, pools, mock(NavOptions.class),
        new StatsService(Collections.<StatsPublisher>singletonList(new JMXStatsPublisher())));

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // The test looks up the published counts under SolrStatsMXBean.NAME.
    ObjectName name = new ObjectName(SolrStatsMXBean.NAME);
    try {
      generator.getTask().run();
      // Attributes come back boxed, so the expected 4L is compared as a Long object.
      assertEquals(4L, mbs.getAttribute(name, "ElementStoreDocumentCount"));
      assertEquals(1L, mbs.getAttribute(name, "RelationStoreDocumentCount"));
      // The next run updates the registered bean.
      generator.getTask().run();
      assertEquals(7L, mbs.getAttribute(name, "ElementStoreDocumentCount"));
      assertEquals(2L, mbs.getAttribute(name, "RelationStoreDocumentCount"));
    } finally {
      if (mbs.isRegistered(name)) {
        mbs.unregisterMBean(name);
      }
    }
  }
}
