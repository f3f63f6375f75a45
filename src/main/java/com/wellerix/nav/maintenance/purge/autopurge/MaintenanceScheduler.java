/*
 * Base for Spring components that register maintenance jobs with a Quartz scheduler. Subclasses
 * get the scheduler, options and element store through the constructor and do their registering in
 * scheduleJob, which start calls once after injection. getSchedule then reports the name and next
 * fire time of each trigger in the maintenance group.
 */
package com.wellerix.nav.maintenance.purge.autopurge;

import com.wellerix.nav.server.NavOptions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.solr.client.solrj.SolrServer;
import org.javatuples.Pair;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public abstract class MaintenanceScheduler {

  protected final Scheduler scheduler;
  protected final NavOptions options;
  protected final SolrServer elementStore;
  /**
   * The trigger group that getSchedule lists; triggers in any other group are left out.
   */
  public static final String MAINTENANCE_GROUP_KEY = "maintenance";

  @Autowired
  public MaintenanceScheduler(
      Scheduler scheduler,
      NavOptions options,
      SolrServer elementStore) {
    this.scheduler = scheduler;
    this.options = options;
    this.elementStore = elementStore;
  }

  @PostConstruct
  public void start() {
    scheduleJob();
  }

  /**
   * Schedules the job. See concrete subclasses for details.
   */
  protected abstract void scheduleJob();

  /**
   * Returns one pair per trigger, holding the trigger's own name rather than its job's, and the
   * next fire time, which Quartz gives as null for a trigger that will not fire again.
   */
  public List<Pair<String, Date>> getSchedule() throws SchedulerException {
    List<Pair<String, Date>> triggerTimes = Lists.newLinkedList();
    Collection<TriggerKey> triggerKeys =
        scheduler.getTriggerKeys(GroupMatcher
            .triggerGroupEquals(MAINTENANCE_GROUP_KEY));

    for (TriggerKey triggerKey: triggerKeys) {
      String jobName = triggerKey.getName();
      Date nextFireTime = scheduler.getTrigger(triggerKey).getNextFireTime();
      Pair<String, Date> triggerTime = new Pair<>(jobName, nextFireTime);
      triggerTimes.add(triggerTime);
    }
    return triggerTimes;
  }
}
