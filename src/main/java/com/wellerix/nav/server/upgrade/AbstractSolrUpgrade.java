/*
 * Base class for Solr upgrade steps: it holds shared schema field names, the Solr servers and
 * batch options handed to the public upgrade(...), and helpers for querying, deleting, committing
 * and reporting progress. A subclass implements the protected upgrade(); the public entry stores
 * servers and options, may wrap the element and relation servers for profiling, runs the step, and
 * records finish or failure. setJdbcTemplate must be called before any progress method, and
 * createUpgradeProgress inserts the row that later updates find by ordinal. A static table shared
 * by all instances records, per upgrade class, each constructed ordinal and whether isApplicable
 * has picked it.
 */
package com.wellerix.nav.server.upgrade;

import com.wellerix.nav.persist.ProfilingSolrServer;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.wellerix.nav.server.NavServerUtil;
import com.wellerix.nav.utils.ModelUtils;
import com.wellerix.nav.utils.UpgradeProgressInfo;
import com.wellerix.nav.utils.UpgradeUtils;
import com.wellerix.nav.utils.solr.SolrResultSet;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * An abstract class that implements some basic utilities functions
 * needed to perform a solr schema or data upgrade.
 */
public abstract class AbstractSolrUpgrade implements SolrUpgrade {
  private static final Logger LOG =
      LoggerFactory.getLogger(AbstractSolrUpgrade.class);

  /**
   * Field names are resolved once from SchemaField so subclasses can use them in filter queries
   * and when editing documents.
   */
  static final String IDENTITY = SchemaField.IDENTITY.getFieldName();
  static final String ID = SchemaField.ID.getFieldName();
  static final String TYPE = SchemaField.TYPE.getFieldName();
  static final String SOURCE_ID = SchemaField.SOURCE_ID.getFieldName();
  static final String SRC_ID = SchemaField.SRC_ID.getFieldName();
  static final String SOURCE_TYPE = SchemaField.SOURCE_TYPE.getFieldName();
  static final String ENDPOINT1_TYPE =
      SchemaField.ENDPOINT1_TYPE.getFieldName();
  static final String ENDPOINT2_TYPE =
      SchemaField.ENDPOINT2_TYPE.getFieldName();
  static final String ENDPOINT1_SOURCE_TYPE =
      SchemaField.ENDPOINT1_SOURCE_TYPE.getFieldName();
  static final String ENDPOINT2_SOURCE_TYPE =
      SchemaField.ENDPOINT2_SOURCE_TYPE.getFieldName();
  static final String EP1_IDS = SchemaField.EP1_IDS.getFieldName();
  static final String ENDPOINT1_IDS = SchemaField.ENDPOINT1_IDS.getFieldName();
  /**
   * Resolves to the same schema field as EP1_IDS, just as LONG_ENDPOINT2_IDS resolves to the same
   * field as EP2_IDS.
   */
  static final String LONG_ENDPOINT1_IDS =
      SchemaField.EP1_IDS.getFieldName();
  static final String EP2_IDS = SchemaField.EP2_IDS.getFieldName();
  static final String ENDPOINT2_IDS = SchemaField.ENDPOINT2_IDS.getFieldName();
  static final String LONG_ENDPOINT2_IDS =
      SchemaField.EP2_IDS.getFieldName();
  static final String ENDPOINT1_SOURCE_ID =
      SchemaField.ENDPOINT1_SOURCE_ID.getFieldName();
  static final String ENDPOINT2_SOURCE_ID =
      SchemaField.ENDPOINT2_SOURCE_ID.getFieldName();
  static final String EP1_SOURCE_ID =
      SchemaField.EP1_SOURCE_ID.getFieldName();
  static final String EP2_SOURCE_ID =
      SchemaField.EP2_SOURCE_ID.getFieldName();
  static final String EXTRACTOR_RUN_ID =
      SchemaField.EXTRACTOR_RUN_ID.getFieldName();
  static final String FILE_SYSTEM_PATH =
      SchemaField.FILE_SYSTEM_PATH.getFieldName();
  static final String PARENT_PATH = SchemaField.PARENT_PATH.getFieldName();
  static final String UNLINKED = SchemaField.UNLINKED.getFieldName();
  static final String PROPAGATOR_ID =
      SchemaField.PROPAGATOR_ID.getFieldName();
  static final String PROPAGTR_ID = SchemaField.PROPAGTR_ID.getFieldName();
  /**
   * Solr's optimistic-concurrency field; toSolrInputDocument strips it from copied documents.
   */
  static final String VERSION = "_version_";
  static final String PARTIAL = SchemaField.PARTIAL.getFieldName();
  static final String TAGS = SchemaField.TAGS.getFieldName();
  static final String DELETED = SchemaField.DELETED.getFieldName();
  static final String ENGINE_TYPE = SchemaField.ENGINE_TYPE.getFieldName();
  static final String FIRST_CLASS_PARENT_IDENTITY =
      SchemaField.FIRST_CLASS_PARENT_IDENTITY.getFieldName();
  static final String USER_SPECIFIED = SchemaField.USER_SPECIFIED.getFieldName();
  static final String STARTED = SchemaField.STARTED.getFieldName();
  static final String ENDED = SchemaField.ENDED.getFieldName();
  static final String FIRST_CLASS_PARENT_ID =
      SchemaField.FIRST_CLASS_PARENT_ID.getFieldName();
  static final String WF_IDS = SchemaField.WF_IDS.getFieldName();
  static final String WORKFLOW_IDS = SchemaField.WORKFLOW_IDS.getFieldName();
  static final String WF_INST_ID = SchemaField.WF_INST_ID.getFieldName();
  static final String WORKFLOW_INST_ID =
      SchemaField.WORKFLOW_INST_ID.getFieldName();


  /**
   * Static, so the rows are shared by every instance: each constructor adds its class and ordinal
   * with false, and isApplicable flips the chosen ordinal to true.
   */
  private static final Table<Class<? extends SolrUpgrade>, Integer, Boolean>
      upgradeTable = HashBasedTable.create();

  private final int ordinal;
  private NamedParameterJdbcTemplate jdbcTemplate;
  private final UpgradeProgressInfo.UpgradeProgressInfoStep upgradeInfo;
  protected HttpSolrServer adminSolrServer;
  protected SolrServer elementSolrServer;
  protected SolrServer relationSolrServer;
  /**
   * These settings are all set by the public upgrade(...) from NavOptions; before that call they
   * hold their defaults of zero, false or null.
   */
  int numRowsToBatch;
  int solrCommitBatchSize;
  int relsToEntsRatio;
  int numEntitiesToFetch;
  boolean completeMerge;
  String solrHome;

  public AbstractSolrUpgrade(int ordinal,
      UpgradeProgressInfo.UpgradeProgressInfoStep upgradeInfo) {
    this.ordinal = ordinal;
    this.upgradeInfo = upgradeInfo;
    //Add self to table
    upgradeTable.put(getClass(), ordinal, false);
  }

  @Override
  public void setJdbcTemplate(NamedParameterJdbcTemplate jdbcTemplate) {
    Preconditions.checkNotNull(jdbcTemplate);
    // The template can be set only once; a second call fails with IllegalStateException.
    Preconditions.checkState(this.jdbcTemplate == null,
        "Jdbc template already set.");
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public void upgrade(HttpSolrServer adminSolrServer, SolrServer elementSolrServer,
      SolrServer relationSolrServer, NavOptions options, int numRowsToBatch)
      throws Exception {
    this.adminSolrServer = adminSolrServer;
    // When profiling is on, each server is wrapped with a label; later queries, adds and commits
    // through these fields go through the wrapper.
    this.elementSolrServer = options.getDevOptions().doPerformanceProfiling()
        ? new ProfilingSolrServer(elementSolrServer, "Element")
        : elementSolrServer;
    this.relationSolrServer = options.getDevOptions().doPerformanceProfiling()
        ? new ProfilingSolrServer(relationSolrServer, "Relation")
        : relationSolrServer;
    this.numRowsToBatch = numRowsToBatch;
    solrCommitBatchSize = options.getSolrCommitBatchSize();
    relsToEntsRatio = options.getUpgradeRelsToEntsRatio();
    numEntitiesToFetch = options.getUpgradeEntsToFetch();
    completeMerge = options.getUpgradeCompleteMerge();
    solrHome = options.getSolrHome();
    Instant start = Instant.now();
    try {
      LOG.info("Starting upgrade step: {} : {}",
          getClass().getName(), upgradeInfo.getDescription());
      // Counts are taken on the servers as passed in, not on the wrapped fields, and the returned
      // values are not used here.
      NavServerUtil.getNumDocs(elementSolrServer, "nav_elements");
      NavServerUtil.getNumDocs(relationSolrServer, "nav_relations");

      upgrade();

      Instant end = Instant.now();
      // Integer division gives whole seconds, e.g. 1999 ms becomes 1.
      long durationSeconds = (end.getMillis() - start.getMillis()) / 1000;
      NavServerUtil.getNumDocs(elementSolrServer, "nav_elements");
      NavServerUtil.getNumDocs(relationSolrServer, "nav_relations");

      LOG.info("Upgrade completed and took {} seconds", durationSeconds);
    } catch (Exception e) {
      // The failure is recorded before rethrowing so that the finally block writes it to the
      // progress row.
      upgradeInfo.setFailed(1);
      upgradeInfo.setMessage("Upgrade failed with error " + e.getMessage());
      throw e;
    } finally {
      // Finished is set on success and failure alike, and the row is then written once more
      // through the JDBC template.
      upgradeInfo.setFinished(1);
      updateUpgradeProgress();
    }
  }

  /**
   * Logs a message and updates the progress message of the current step.
   */
  protected void logAndUpdateProgressMsg(Logger logger, String format, Object...
      arguments) {
    // format the message
    String msg = MessageFormatter.arrayFormat(format, arguments).getMessage();
    // update the progress message
    getUpgradeProgress().setMessage(msg);
    // Persisting right away lets the stored progress row show the latest message while the step is
    // still running.
    updateUpgradeProgress();
    // log the message
    logger.info(msg);
  }


  /**
   * The format needs three {} placeholders: the first pass fills the first two with the counts and
   * leaves the third, which the second pass fills with the estimate. For example, 100 and 1000
   * turn "Upgraded {} of {} elements. Remaining {}" into "Upgraded 100 of 1000 elements. Remaining
   * {}".
   */
  protected void logEstimatedTimeAndUpdateProgressMsg(Logger logger,
      String format, int numberOfItemsUpgraded, long totalNumberOfItems,
      long startTimeInMillis, long endTimeInMillis) {
    // process the format string with the values of number of items formatted
    // and total number of items
    String msg = MessageFormatter.
        format(format, numberOfItemsUpgraded, totalNumberOfItems).getMessage();
    // estimate the time needed for the rest of the upgrade
    String estimateTime =
        UpgradeUtils.estimatedTimeNeededForUpgrade(numberOfItemsUpgraded,
            totalNumberOfItems, startTimeInMillis, endTimeInMillis);

    // format the message one more time, this time replace the '{}' for total
    // time with estimate time needed for upgrade
    msg =  MessageFormatter.format(msg, estimateTime).getMessage();
    // update the progress message
    getUpgradeProgress().setMessage(msg);
    updateUpgradeProgress();
    // log the message
    logger.info(msg);
  }


  // builds an extractor run id of the form <endpoint1 source id>##1
  protected String getFirstExtractorRunId(SolrDocument relation) {
    // For example, an endpoint 1 source id of 7 gives "7##1".
    return new StringBuilder().append(relation.getFieldValue(ENDPOINT1_SOURCE_ID))
        .append("##")
        .append("1").toString();
  }


  /**
   * Replaces the part before "##" with the number mapped to it, e.g. "abc##3" with abc mapped to
   * 42 gives "42##3". A null or empty id gives null. An unmapped key prints as "null##3", and an
   * id without "##" makes idParts[1] throw ArrayIndexOutOfBoundsException.
   */
  protected String getUpdatedExtractorRunId(Object extractorRunId,
      Map<String, Long> sourceIdMap) {
    if(extractorRunId != null && !StringUtils.isEmpty(extractorRunId.toString())) {
      String[] idParts = extractorRunId.toString().split("##");
      return String.format("%d%s%s", sourceIdMap.get(idParts[0]),
          "##", idParts[1]);
    }
    return null;
  }

  @Override
  public UpgradeProgressInfo.UpgradeProgressInfoStep getUpgradeProgress() {
    return upgradeInfo;
  }

  @Override
  public void createUpgradeProgress() {
    // Positional insert: the table's columns must be in the order ordinal, description, finished,
    // failed, message, visible.
    String insertSql = "Insert into " +
        "NAV_UPGRADE_PROGRESS_INFO_STEP" +
        " values (:ordinal, :description, :finished, :failed, :message, " +
      ":visible)";

    Map<String, Object> params  =
        ImmutableMap.<String, Object>builder()
        .put("ordinal", ordinal)
        .put("description", upgradeInfo.getDescription())
        .put("finished", upgradeInfo.getFinished())
        .put("failed", upgradeInfo.getFailed())
        .put("message", upgradeInfo.getMessage())
        .put("visible", ModelUtils.booleanToInt(isVisible()))
        .build();
    jdbcTemplate.update(insertSql, params);
  }

  @Override
  public void updateUpgradeProgress() {
    // Matches the row by ORDINAL, so createUpgradeProgress must have run first; otherwise no row
    // is changed.
    String insertSql = "Update " +
        "NAV_UPGRADE_PROGRESS_INFO_STEP" +
        " set FINISHED = :finished, FAILED = :failed, MESSAGE = :message," +
        " VISIBLE = :visible where ORDINAL = :ordinal";

    Map<String, Object> params  =
        ImmutableMap.<String, Object>builder()
            .put("ordinal", ordinal)
            .put("finished", upgradeInfo.getFinished())
            .put("failed", upgradeInfo.getFailed())
            .put("message", upgradeInfo.getMessage())
            .put("visible", ModelUtils.booleanToInt(isVisible()))
            .build();
    jdbcTemplate.update(insertSql, params);
  }

  protected NamedParameterJdbcTemplate getJdbcTemplate() {
    return this.jdbcTemplate;
  }

  @Override
  public boolean isApplicable(int currentOrdinal) {
    //Get map from upgrade table for this type
    Map<Integer, Boolean> sortedOrdinals = Maps.newTreeMap();
    // Copies this class's row into a TreeMap so that ordinals are walked in ascending order.
    sortedOrdinals.putAll(upgradeTable.row(getClass()));

    for (Map.Entry<Integer, Boolean> ordinalEntry : sortedOrdinals.entrySet()) {
      int ordinal = ordinalEntry.getKey();
      boolean alreadySeen = ordinalEntry.getValue();
      // Once an ordinal is marked, only the instance that owns it stays applicable. For example,
      // with ordinals 3 and 7 and currentOrdinal 4: step 3 sees 7 > 3 and returns false, while
      // step 7 marks 7 and returns true, and so does every later call to step 7.
      if(alreadySeen) {
        return (ordinal == this.ordinal);
      }
      //If hitting a step with an ordinal higher than this steps,
      //then this is no longer applicable
      if(ordinal > getOrdinal()) {
        return false;
      }
      //This is the lowest ordinal not yet run on system, based on currentOrdinal.
      //Set this table row to visited, and run
      if(ordinal > currentOrdinal) {
        // This writes to the shared static table, so the choice holds for every instance of the
        // class until the process ends.
        upgradeTable.put(getClass(), ordinal, true);
        return true;
      }
    }
    // Reached when every ordinal up to and including this step's own is at or below
    // currentOrdinal.
    return false;
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public int getOrdinal() {
    return ordinal;
  }

  /**
   * Helper method that copies the contents of a {@code SolrDocument}, and
   * converts it to a {@code SolrInputDocument}.
   *
   * @param doc the {@code SolrDocument} to be copied.
   * @return the resulting converted {@code SolrInputDocument}.
   */
  public static SolrInputDocument toSolrInputDocument(SolrDocument doc) {
    // The version is dropped so that re-adding the copy carries no optimistic-concurrency
    // constraint from the stored document.
    SolrInputDocument ret = ClientUtils.toSolrInputDocument(doc);
    ret.remove(VERSION);

    return ret;
  }

  /**
   * Commits a Solr server ensuring that searchers are not opened.
   *
   * @param server the Solr server to commit.
   * @throws Exception
   */
  public static void commit(SolrServer server) throws Exception {
    UpdateRequest updateRequest = new UpdateRequest();
    // A hard commit with no new searcher: the changes are made durable, and the call returns
    // without waiting for them to become searchable.
    updateRequest.setParam("commit", "true");
    updateRequest.setParam("softCommit", "false");
    updateRequest.setParam("waitSearcher", "false");
    updateRequest.setParam("openSearcher", "false");
    updateRequest.process(server);
  }

  /**
   * The default implementation does not validate anything
   */
  @Override
  public void validate() throws Exception {

  }

  protected abstract void upgrade() throws Exception;

  /**
   * Deletes ids in chunks of 51200 and commits before any chunk that would push the uncommitted
   * count above solrCommitBatchSize. With a size of 100000, the first chunk runs uncommitted and
   * the second triggers a commit first. There is no commit after the last chunk, so the caller
   * must commit.
   */
  protected void delete(SolrServer server, Set<String> ids) throws Exception {
    int committed = 0;
    for (List<String> partition : Iterables.partition(ids, 51200)) {
      if (committed + partition.size() > solrCommitBatchSize) {
        commit(server);
        committed = 0;
      }
      server.deleteById(partition);
      committed += partition.size();
    }
  }

  protected SolrResultSet getRelations(String fq, String... fields) {
    return getDocs(relationSolrServer, false, fq, fields);
  }

  protected SolrResultSet getElements(String fq, String... fields) {
    return getDocs(elementSolrServer, true, fq, fields);
  }

  private SolrResultSet getDocs(
      SolrServer server, boolean isElements, String fq, String... fields) {
    // A match-all query narrowed by the filter query and limited to the requested fields, handed
    // to SolrResultSet with the batch row count.
    SolrQuery query = new SolrQuery("*:*");
    query.setFilterQueries(fq);
    query.setFields(fields);
    return new SolrResultSet(server, isElements, query, numRowsToBatch);
  }

  @VisibleForTesting
  static String getAsString(SolrDocument doc, String fieldName) {
    // Returns null for an absent field and throws ClassCastException if the value is not a String.
    return (String) doc.getFieldValue(fieldName);
  }

  @VisibleForTesting
  static <T> Collection<T> getFieldValues(SolrDocument doc, String fieldName) {
    // An unchecked cast: element types are not checked until the caller reads the values.
    return (Collection<T>) (Collection<?>) doc.getFieldValues(fieldName);
  }

  static <T> Collection<T> getFieldValues(
      SolrInputDocument doc, String fieldName) {
    return (Collection<T>) (Collection<?>) doc.getFieldValues(fieldName);
  }

  static <T> T getFieldValue(SolrInputDocument doc, String fieldName) {
    return (T) doc.getFieldValue(fieldName);
  }

  static String terms(String field, Collection<String> terms) {
    // Joins the terms with commas, e.g. field id and [a, b] give "{!terms f=id}a,b"; a term that
    // contains a comma is split by the terms parser's default separator.
    return terms(field, Joiner.on(",").join(terms));
  }

  static String terms(String field, String terms) {
    // Builds a filter using Solr's terms query parser, which matches documents whose field equals
    // any of the listed terms.
    return "{!terms f=" + field + "}" + terms;
  }
}
