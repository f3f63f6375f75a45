/*
 * Ties ETL scheduling to the infrastructure event lifecycle: when the Solr upgrade completes, it
 * asks the injected task scheduler to schedule ETL tasks. On Solr start it does nothing, so
 * scheduling waits for the upgrade to finish.
 */
package com.wellerix.nav.analytics.dataservices.etl.services;

import com.wellerix.nav.events.AbstractNavInfraEventListener;
import com.wellerix.nav.events.NavInfraEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ETLService extends AbstractNavInfraEventListener {
  private final static Logger LOG =
          LoggerFactory.getLogger(ETLService.class);
  private final ETLTaskScheduler etlTaskScheduler;

  @Autowired
  public ETLService(ETLTaskScheduler etlTaskScheduler) {
    // Registers with the listener base at the FINAL level.
    super(NavInfraEventListener.Level.FINAL);
    this.etlTaskScheduler = etlTaskScheduler;
  }

  @Override
  public void onSolrStart() {

  }

  @Override
  public void onSolrUpgradeCompletion() {
    // Runs on the event thread, so any delay inside scheduleETLTasks delays the completion
    // callback.
    etlTaskScheduler.scheduleETLTasks();
  }
}
