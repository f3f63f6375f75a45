/*
 * Collects purge metrics for one run, keyed by maintenance stage, together with the run's start
 * and end instants. Stages begin and end through markStageStart and markStageEnd, while the add
 * methods create a stage's entry on demand if it is missing. toString reports the run window, then
 * each stage, then totals across all stages. markEnd has to be called before toString because the
 * duration reads the end instant.
 */
package com.wellerix.nav.maintenance.purge.common;

import com.wellerix.nav.utils.MaintenanceHistory;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class PurgeCumulativeMetrics {
	
	private Instant start;
  private Instant end;
  
  /**
   * A HashMap, so stages print in no fixed order; only getOrCreatePurgeStageMetric is
   * synchronized.
   */
  HashMap<MaintenanceHistory.Stage, PurgeStageMetrics> purgeStageMetrics = new HashMap<>();
    
  private static String toStringTemplateStart = "Purge run started at %s%n and ended at %s%nduration: %s minutes%n";
  private static String toStringTemplateEnd = "%n%nTotal Entities Deleted : %s%nTotal Relations Deleted : %s%n";
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    
    // Whole minutes, truncated: a 90-second run reports 1.
    long duration = (end.getMillis() - start.getMillis()) / (60 * 1000);
    
    DateTime startDate = new DateTime(start);
    DateTime endDate = new DateTime(end);
    
    sb.append(String.format(toStringTemplateStart, startDate.toLocalDateTime(), endDate.toLocalDateTime(), duration));
    
    // Summed as doubles, so the totals print with a decimal part, for example 12.0.
    double totalRelsDeleted = 0.0;
    double totalEntitiesDeleted = 0.0;
    
    for (Map.Entry<MaintenanceHistory.Stage, PurgeStageMetrics> entry : purgeStageMetrics.entrySet()) {
      sb.append(String.format("%n%n" + entry.getKey() + ":%n"));
      sb.append(entry.getValue().toString());
      totalEntitiesDeleted += entry.getValue().getEntitiesDeleted();
      totalRelsDeleted += entry.getValue().getRelationsDeleted();
    }
    
    sb.append(String.format(toStringTemplateEnd, totalEntitiesDeleted, totalRelsDeleted));
    
    return sb.toString();
  }
  
  public PurgeCumulativeMetrics() {
    start = Instant.now(); 
  }
  
  public void markEnd() {
    end = Instant.now();
  }
  
  public void markStageStart(MaintenanceHistory.Stage stage) {
    PurgeStageMetrics psm = new PurgeStageMetrics();
    // Replaces any metrics already recorded for this stage, including counts added before it
    // started.
    purgeStageMetrics.put(stage, psm);
    psm.markStart();
  }
  
  public void markStageEnd(MaintenanceHistory.Stage stage) {
    // The stage must already have been started or had counts added; otherwise get returns null
    // here.
    purgeStageMetrics.get(stage).markEnd();
  }
  
  private synchronized PurgeStageMetrics getOrCreatePurgeStageMetric(MaintenanceHistory.Stage purgeStage) {
    PurgeStageMetrics psm = purgeStageMetrics.get(purgeStage);
    if (psm == null) {
      psm = new PurgeStageMetrics();
      purgeStageMetrics.put(purgeStage, psm);
    }
    return psm;
  }
  
  public void addEntitiesDeleted(MaintenanceHistory.Stage stage, long numEntitiesDeleted) {
    PurgeStageMetrics psm = getOrCreatePurgeStageMetric(stage);
    psm.addEntitiesDeleted(numEntitiesDeleted);
  }

  public void addRelationsDeleted(MaintenanceHistory.Stage stage, long numRelationsDeleted) {
    PurgeStageMetrics psm = getOrCreatePurgeStageMetric(stage);
    psm.addRelationsDeleted(numRelationsDeleted);
  }
  
  public void markPurgeStageEnd(MaintenanceHistory.Stage stage) {
    PurgeStageMetrics psm = getOrCreatePurgeStageMetric(stage);
    psm.markEnd();
  }
}
