/*
 * Exposes published stats through the platform MBean server, with one bean per object name. The
 * first snapshot for a name creates a bean, registers it and caches it. Later snapshots with that
 * name only copy their values into the cached bean, so JMX clients keep reading the same
 * registered object.
 */
package com.wellerix.nav.stats.service.jmx;

import com.wellerix.nav.stats.service.Stats;
import com.wellerix.nav.stats.service.StatsPublisher;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * JMX publisher. It keeps the bean in memory and only updates its attributes.
 */
@Component
public class JMXStatsPublisher implements StatsPublisher {
  private static final Logger LOG =
    LoggerFactory.getLogger(JMXStatsPublisher.class);

  /**
   * Holds the registered beans, keyed by object name. A bean is added only after its registration
   * succeeds, so a failed registration is tried again on the next publish.
   */
  private Map<String, JMXStatsMXBean> statsNameToStatsMap = Maps.newHashMap();
  private final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

  @Override
  public void publish(Stats stat) {
    try {
      JMXStatsMXBean existingStatBean = statsNameToStatsMap.get(stat.objectName());
      // Any Stats that is not a JMXStats fails this cast, and the catch below rethrows the
      // exception.
      JMXStats newStats = (JMXStats)stat;
      if(existingStatBean == null) {
        JMXStatsMXBean newStatsBean = newStats.createStatsMXBean();
        register(newStatsBean);
        this.statsNameToStatsMap.put(newStatsBean.objectName(), newStatsBean);
      } else {
        newStats.updateStatsBean(existingStatBean);
      }
    } catch (Exception ex) {
      Throwables.propagate(ex);
    }
  }

  @VisibleForTesting
  protected void register(JMXStatsMXBean stat) {
    try {
      mbs.registerMBean(stat, new ObjectName(stat.objectName()));
      LOG.info("registered jmx bean {}.", stat.objectName());
    } catch(Exception ex) {//Can be a MalformedObjectNameException, MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException
      LOG.error("Unable to register jmx bean {}.", stat.objectName(), ex);
      // The failure is both logged and rethrown, so publish never caches this bean.
      Throwables.propagate(ex);
    }
  }

  @VisibleForTesting
  public MBeanServer getMBeanServer() {
    return this.mbs;
  }
}
