package com.wellerix.nav.events;

import com.wellerix.nav.server.NavServerUtil;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Named;
import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Tells the infrastructure event listeners of the web app when Solr has started and when the
 * server has finished the Solr upgrade. NavServer starts the web apps before it upgrades Solr and
 * marks the end of the upgrade in NAV_UPGRADE_PROGRESS_INFO (FINISHED = 1), so once the context is
 * up a daemon thread waits for the element core to answer, notifies onSolrStart, waits for that
 * mark and notifies onSolrUpgradeCompletion. Listeners are notified by level: ONE first, then
 * FINAL.
 */
@Component
public class NavInfraEventDispatcher implements ApplicationListener<ContextRefreshedEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(NavInfraEventDispatcher.class);
  private static final long POLL_INTERVAL_MS = 5000L;

  private final List<NavInfraEventListener> listeners;
  private final DataSource dataSource;
  private final SolrServer elementStore;
  private final AtomicBoolean started = new AtomicBoolean();

  @Autowired
  public NavInfraEventDispatcher(List<NavInfraEventListener> listeners, DataSource dataSource,
      @Named("elementStore") SolrServer elementStore) {
    this.listeners = listeners;
    this.dataSource = dataSource;
    this.elementStore = elementStore;
  }

  /**
   * Starts the waiting thread on the first refresh; refreshes of child contexts reach here too.
   */
  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    if (!started.compareAndSet(false, true)) {
      return;
    }
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          waitAndDispatch();
        } catch (InterruptedException e) {
          LOG.info("Stopped waiting for Solr and the Solr upgrade.");
        }
      }
    }, "Nav-Infra-Event-Dispatcher");
    thread.setDaemon(true);
    thread.start();
  }

  @VisibleForTesting
  void waitAndDispatch() throws InterruptedException {
    while (!isSolrUp()) {
      Thread.sleep(POLL_INTERVAL_MS);
    }
    LOG.info("Solr is up, notifying {} listeners.", listeners.size());
    dispatch(false);
    while (!isUpgradeFinished()) {
      Thread.sleep(POLL_INTERVAL_MS);
    }
    LOG.info("Solr upgrade completed, notifying {} listeners.", listeners.size());
    dispatch(true);
  }

  private boolean isSolrUp() {
    try {
      NavServerUtil.getNumDocs(elementStore, "nav_elements");
      return true;
    } catch (Exception e) {
      LOG.debug("Solr is not up yet.", e);
      return false;
    }
  }

  private boolean isUpgradeFinished() {
    try {
      Integer finished = new JdbcTemplate(dataSource).queryForObject(
          "SELECT MAX(FINISHED) FROM NAV_UPGRADE_PROGRESS_INFO", Integer.class);
      return finished != null && finished == 1;
    } catch (RuntimeException e) {
      LOG.warn("Cannot read the Solr upgrade progress.", e);
      return false;
    }
  }

  /**
   * A failing listener is logged and does not keep the others from being notified.
   */
  @VisibleForTesting
  void dispatch(boolean upgradeCompleted) {
    for (NavInfraEventListener.Level level : NavInfraEventListener.Level.values()) {
      for (NavInfraEventListener listener : listeners) {
        if (listener.getDispatchLevel() != level) {
          continue;
        }
        try {
          if (upgradeCompleted) {
            listener.onSolrUpgradeCompletion();
          } else {
            listener.onSolrStart();
          }
        } catch (RuntimeException e) {
          LOG.error("Infrastructure event listener {} failed.", listener.getClass().getName(), e);
        }
      }
    }
  }
}
