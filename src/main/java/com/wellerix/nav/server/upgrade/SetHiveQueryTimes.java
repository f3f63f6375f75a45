/*
 * Fills in missing start and end times on Hive operation execution documents, using the job
 * executions linked to them. upgrade pages through every Hive execution that lacks a start or an
 * end time and collects numRowsToBatch documents per batch for processBatch. processBatch follows
 * LOGICAL_PHYSICAL relations from each Hive execution to its job executions. It takes the earliest
 * job start and the latest job end, and adds only the changed documents back to the element index.
 * Nothing is committed until every batch has been added.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.solr.SolrResultSetIterator;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetHiveQueryTimes extends AbstractSolrUpgrade {
  private Logger LOG = LoggerFactory.getLogger(SetHiveQueryTimes.class);

  public SetHiveQueryTimes(int ordinal) {
    super(ordinal, new UpgradeProgressInfo.UpgradeProgressInfoStep(ordinal,
          "Fill missing end times for Hive query executions"));
  }

  @Override
  protected void upgrade() throws Exception {
    // The negated clause drops documents that carry both started and ended, so a document missing
    // either one, or both, is selected.
    String HIVE_EXECUTION_QUERY =
        "+sourceType:HIVE +type:OPERATION_EXECUTION -(+ended:[* TO *] +started:[* TO *])";

    SolrResultSetIterator<SolrDocument> docsIt =
        getElements(HIVE_EXECUTION_QUERY).iterator();

    // numFound is the total match count and serves as the denominator of every progress message.
    long total = docsIt.getNumFound();
    logAndUpdateProgressMsg(LOG, "Processing {} hive queries without end times", total);

    Collection<SolrDocument> batch = Lists.newLinkedList();
    int processed = 0;
    // Taken once before the loop, so each estimate weighs the elapsed time of all batches so far
    // against the count processed.
    Long start = Instant.now().getMillis();

    while (docsIt.hasNext()) {
      batch.add(docsIt.next());

      if (batch.size() >= numRowsToBatch) {
        processBatch(batch);

        processed += batch.size();
        Long end = Instant.now().getMillis();
        logEstimatedTimeAndUpdateProgressMsg(
            LOG, "Processed {} of {} hive queries. Estimated time remaining for this step is {}",
            processed, total, start, end);

        batch.clear();
      }
    }

    // The last partial batch is processed here; with numRowsToBatch 500 and 1,230 matches, two
    // full batches run in the loop and the remaining 230 run here.
    if (batch.size() > 0) {
      processBatch(batch);
    }

    logAndUpdateProgressMsg(LOG, "Processed all {} hive queries. Committing Solr data", total);
    // Adds from every batch become visible only with this single commit.
    elementSolrServer.commit();
  }

  private void processBatch(Collection<SolrDocument> batch) throws IOException, SolrServerException {
    // Keyed by identity, so a repeated identity keeps only the last document of the batch.
    Map<String, SolrDocument> queryExecIdMap = Maps.newHashMap();
    for (SolrDocument queryExec : batch) {
      queryExecIdMap.put(getAsString(queryExec, IDENTITY), queryExec);
    }
    Multimap<String, SolrDocument> queryExecIdToJobExec = getJobExecutions(queryExecIdMap.keySet());
    Collection<SolrInputDocument> updatedExecutions = Lists.newLinkedList();
    for (Map.Entry<String, SolrDocument> entry : queryExecIdMap.entrySet()) {
      String hiveId = entry.getKey();
      SolrDocument hiveExec = entry.getValue();
      Collection<SolrDocument> jobExecs = queryExecIdToJobExec.get(hiveId);
      boolean changed = false;
      // A Hive execution with no linked job executions is left as it is, even if it lacks times.
      if ((hiveExec.get(STARTED) == null || hiveExec.get(ENDED) == null) && CollectionUtils.isNotEmpty(jobExecs)) {
        if (hiveExec.get(STARTED) == null) {
          // Earliest job start, with times at or before the epoch skipped; null if no job
          // execution has a started value.
          hiveExec.setField(STARTED, findMin(jobExecs, STARTED));
          changed = true;
        }

        if (hiveExec.get(ENDED) == null) {
          // Latest job end; null if no job execution has an ended value.
          hiveExec.setField(ENDED, findMax(jobExecs, ENDED));
          changed = true;
        }
      }

      if (changed) {
        updatedExecutions.add(toSolrInputDocument(hiveExec));
      }
    }

    if (!updatedExecutions.isEmpty()) {
      // One add request per batch, sent only when at least one document changed.
      elementSolrServer.add(updatedExecutions);
    }
  }

  private Date findMin(Collection<SolrDocument> docs, String field) {
    return findDateExtremum(docs, field, true);
  }

  private Date findMax(Collection<SolrDocument> docs, String field) {
    return findDateExtremum(docs, field, false);
  }

  /**
   * Return the minimum or maximum date amongst a list of solr docs.
   */
  private Date findDateExtremum(Collection<SolrDocument> docs, String dateFieldName,
      boolean ascending) {
    // Values must be Date instances; any other type fails the cast below.
    Date extremum = null;
    for (SolrDocument doc : docs) {
      Object val = doc.get(dateFieldName);
      if (val != null) {
        Date curr = (Date) val;
        if (extremum == null) {
          extremum = curr;
        } else {
          if (ascending) {
            // A candidate must be after the epoch to replace the minimum, and it always replaces a
            // minimum at or before the epoch. For example, 0 then 5000 ms and 5000 then 0 both
            // give 5000.
            if (curr.getTime() > 0
                && (curr.before(extremum) || extremum.getTime() <= 0)) {
              extremum = curr;
            }
          } else if (curr.after(extremum)) {
            extremum = curr;
          }
        }
      }
    }

    return extremum;
  }

  /**
   * Get all job executions for a set of hive query executions. Returns a multimap of
   * the hive query execution ID to the corresponding job executions.
   */
  private Multimap<String, SolrDocument> getJobExecutions(Set<String> logicalExecutionIds) {
    // Two steps: relation documents give the job execution ids of each Hive execution, and the job
    // executions are then fetched by those ids.
    Map<String, String> jobExecIdToQueryExecId = getPhysicalExecutionIds(logicalExecutionIds);

    Multimap<String, SolrDocument> multimap = ArrayListMultimap.create();
    // Ids are queried 51,200 at a time, so 120,000 job ids take three queries of 51,200, 51,200
    // and 17,600.
    for (Collection<String> partition : Iterables.partition(jobExecIdToQueryExecId.keySet(),
        51200)) {
      // Only identity, started and ended are fetched, which is all processBatch reads.
      for (SolrDocument jobExec : getElements(terms(IDENTITY, partition), IDENTITY, STARTED, ENDED)) {
        String id = getAsString(jobExec, IDENTITY);
        multimap.put(jobExecIdToQueryExecId.get(id), jobExec);
      }
    }

    return multimap;
  }

  /**
   * Map a set of logical execution IDs to physical execution IDs. Returns a map of the physical
   * execution IDs to their corresponding logical execution ID.
   */
  private Map<String, String> getPhysicalExecutionIds(Set<String> logicalExecutionIds) {
    Map<String, String> jobExecIdToQueryExecId = Maps.newHashMap();
    for (Collection<String> partition : Iterables.partition(logicalExecutionIds,
        51200)) {
      for (SolrDocument rel : getRelations(createLPQuery(partition), IDENTITY, ENDPOINT1_IDS,
          ENDPOINT2_IDS)) {

        Collection<String> ep2 = getFieldValues(rel, ENDPOINT2_IDS);
        // getOnlyElement throws unless the relation has exactly one endpoint1 id.
        String queryExecId = Iterables.getOnlyElement(getFieldValues(rel, ENDPOINT1_IDS));
        for (String jobExecId : ep2) {
          // A job execution linked to several Hive executions keeps only the last one seen.
          jobExecIdToQueryExecId.put(jobExecId, queryExecId);
        }
      }
    }

    return jobExecIdToQueryExecId;
  }

  private String createLPQuery(Collection<String> partition) {
    String queryBase = "+type:LOGICAL_PHYSICAL "
        + "+endpoint1SourceType:HIVE +endpoint1Type:OPERATION_EXECUTION";
    // Restricts the relation query to relations whose endpoint1 is one of the given Hive
    // executions.
    return queryBase + " +" + terms(ENDPOINT1_IDS, partition);
  }

  @Override
  public void validate() throws Exception {
  }
}
