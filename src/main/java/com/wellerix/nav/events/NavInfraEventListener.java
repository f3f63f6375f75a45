package com.wellerix.nav.events;

/**
 * A component that acts on server infrastructure events: Solr has started, and the Solr upgrade
 * has completed. Listeners of level ONE are notified before those of level FINAL.
 */
public interface NavInfraEventListener {

  enum Level {
    ONE, FINAL
  }

  Level getDispatchLevel();

  void onSolrStart();

  void onSolrUpgradeCompletion();
}
