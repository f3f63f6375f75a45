/*
 * Shared base for purge stages. It holds the element and relation managers, the options, the
 * maintenance history DAO with the row id to update, the purge config and the shared metrics.
 * Subclasses stream matching Solr documents through getElements or getRelations, which page using
 * the fetch and commit batch sizes read from the options once at construction. They report
 * progress through the status and message helpers, each of which writes to the history row and
 * logs. lastLogTime persists between calls, so one instance throttles all of its progress updates
 * together, and the terms helpers build filter queries for the fetches.
 */
package com.wellerix.nav.maintenance.purge.common;

import com.wellerix.nav.maintenance.MaintenanceHistoryDAO;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.utils.MaintenanceHistory;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;

/**
 * Common logic in a purge stage, such as logging and updating
 * the purge status in the MaintenanceHistory table.
 */
public abstract class AbstractPurgeStageImpl implements PurgeStage {
  protected final MaintenanceHistoryDAO maintenanceHistoryDAO;
  protected final long maintenanceHistoryId;
  protected final ElementManager em;
  protected final RelationManager rm;
  protected final NavOptions options;
  protected final Logger logger;

  /**
   * Set at construction, so the first throttled status update can only happen one log period after
   * the stage object is created.
   */
  private Instant lastLogTime = Instant.now();
  private static final Duration logPeriod = Duration.standardMinutes(1);

  /**
   * Page size handed to SolrResultSet on every fetch; commitBatchSize is passed alongside it and
   * is also visible to subclasses.
   */
  private final int fetchBatchSize;
  protected final int commitBatchSize;

  protected final PurgeConfig purgeConfig;
  protected final PurgeCumulativeMetrics purgeMetrics;

  public AbstractPurgeStageImpl(ElementManager em, RelationManager rm,
      NavOptions options, MaintenanceHistoryDAO maintenanceHistoryDAO, long maintenanceHistoryId,
      PurgeConfig purgeConfig, PurgeCumulativeMetrics purgeMetrics, Logger logger) {
    Preconditions.checkNotNull(em);
    Preconditions.checkNotNull(rm);
    Preconditions.checkNotNull(options);
    Preconditions.checkNotNull(maintenanceHistoryDAO);
    Preconditions.checkNotNull(logger);
    Preconditions.checkNotNull(purgeConfig);
    Preconditions.checkNotNull(purgeMetrics);

    this.em = em;
    this.rm = rm;
    this.options = options;
    this.maintenanceHistoryDAO = maintenanceHistoryDAO;
    this.maintenanceHistoryId = maintenanceHistoryId;
    this.logger = logger;
    this.fetchBatchSize =  options.getSolrBatchSize();
    this.commitBatchSize = options.getSolrCommitBatchSize();
    this.purgeConfig = purgeConfig;
    this.purgeMetrics = purgeMetrics;
  }

  protected long now() {
    return Instant.now().getMillis();
  }

  protected void updateMaintenanceStage(MaintenanceHistory.Stage stage) {
    maintenanceHistoryDAO.updateStage(maintenanceHistoryId, stage);
  }

  /**
   * Update maintenance message and status in the MaintenanceHistory table.
   * Status updates are throttled to at most one per log period.
   */
  protected void updateThrottledMaintenanceStatus(long totalNum, long numPurged,
      String type, long startTime) {

    // While less than one minute has passed since the last write, the call returns without doing
    // anything; skipped updates are dropped, not queued.
    if (lastLogTime.plus(logPeriod).isAfter(Instant.now())) {
      return;
    }

    long msSinceStart = now() - startTime;
    // Whole minutes, truncated: 150000 ms since start gives 2, and 5000 purged then gives 2500 per
    // minute; under one minute the rate is reported as 0 instead of dividing by zero.
    long minutesSinceStart = msSinceStart / 60000;
    long entitiesPerMinute = minutesSinceStart == 0 ? 0 : numPurged / minutesSinceStart;
    String message =
        String.format("Purged %d out of %d %s. Averaging %d %s per minute.",
            numPurged, totalNum, type, entitiesPerMinute, type);
    // Integer percentage, truncated: 5000 purged of 20000 gives 25. totalNum must be nonzero for
    // this division.
    int percent = (int)(numPurged * 100 / totalNum);
    updateMaintenanceStatus(percent, message);
    // Reset only after a write, so the next update waits a full period from this one.
    lastLogTime = Instant.now();
  }

  protected void updateMaintenanceStatus(int percent, String message) {
    maintenanceHistoryDAO.updateStatus(maintenanceHistoryId, percent, message);
    logger.info(message);
  }

  protected void updateMaintenanceMessage(String message) {
    maintenanceHistoryDAO.updateMessage(maintenanceHistoryId, message);
    logger.info(message);
  }

  /**
   * These will stream back match-all (*:*) queried results based on the query
   * provide.  It sets up a query that will send results in specified batch sizes.
   */
  protected SolrResultSet getRelations(String fq, String... fields) {
    return getDocs(rm.getSolrServer(), false, fq, fields);
  }

  protected SolrResultSet getElements(String fq, String... fields) {
    return getDocs(em.getSolrServer(), true, fq, fields);
  }

  private SolrResultSet getDocs(SolrServer server, boolean isElements,
      String fq, String... fields) {
    // Matches every document and narrows only by the filter query, returning just the requested
    // fields.
    SolrQuery query = new SolrQuery("*:*");
    query.setFilterQueries(fq);
    query.setFields(fields);
    return new SolrResultSet(server, isElements, query,
        fetchBatchSize, true, commitBatchSize);
  }

  /**
   * Helper to build a terms clause.
   * Returns a filter query that matches all entries in terms.
   * field should not be null.
   */
  public static String terms(String field, Collection<String> terms) {
    // Joins the values with commas into a terms query parser clause, for example field id with
    // values 7 and 9 gives {!terms f=id}7,9; an empty collection yields the clause with nothing
    // after the closing brace.
    return terms(field, Joiner.on(",").join(terms));
  }

  static String terms(String field, String terms) {
    return "{!terms f=" + field + "}" + terms;
  }

}
