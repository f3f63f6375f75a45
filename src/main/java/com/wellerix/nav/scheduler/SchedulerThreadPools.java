package com.wellerix.nav.scheduler;

import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The named scheduled thread pools that scheduled tasks share. The size of a pool is read from
 * the options when the pool is created.
 */
@Component
public class SchedulerThreadPools {
  /**
   * Known pool names with their default sizes.
   */
  private static final Map<String, Integer> POOL_SIZES =
      ImmutableMap.of("stats_thread_pool", 1);

  private final NavOptions options;
  private final Map<String, ScheduledExecutorService> pools = Maps.newHashMap();

  @Autowired
  public SchedulerThreadPools(NavOptions options) {
    this.options = options;
  }

  /**
   * The pool of that name, created on first use; null for an unknown name.
   */
  public synchronized ScheduledExecutorService getPool(String name) {
    ScheduledExecutorService pool = pools.get(name);
    if (pool == null && POOL_SIZES.containsKey(name)) {
      pool = createThreadPool(name);
    }
    return pool;
  }

  /**
   * Creates a fresh pool under that name, replacing one that was shut down.
   */
  public synchronized ScheduledExecutorService createThreadPool(String name) {
    ScheduledExecutorService pool = Executors.newScheduledThreadPool(
        options.getThreadPoolSize(name, POOL_SIZES.get(name)),
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat(name + "-%d").build());
    pools.put(name, pool);
    return pool;
  }
}
