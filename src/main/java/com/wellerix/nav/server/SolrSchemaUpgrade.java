/*
 * Brings the two Solr cores, nav_elements and nav_relations, up to the schema shipped with the
 * server, then runs numbered Java upgrade steps on their data. upgradeSolr() first raises the
 * database id sequences above the largest ids already in Solr. It then either takes the skip path
 * or runs the schema upgrade followed by performJavaUpgrade. The schema upgrade walks the version
 * dirs through SolrSchemaInfo, SchemaDir, CoreSchemaDir and SchemaUpgradeFile: it saves matching
 * documents as JSON rows in a per-core table, deletes them from Solr, copies the newest dir into
 * solr home and re-adds the rows. Progress is kept as a single status row, and when that row is
 * present at start the CrashAware subclasses narrow the dirs, files, queries and cursor mark to
 * resume from it.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.core.model.IdentitySequence;
import com.wellerix.nav.persist.PersistUtils;
import com.wellerix.nav.persist.ProfilingSolrServer;
import com.wellerix.nav.persist.SolrAdminRequest;
import com.wellerix.nav.persistence.relational.dao.IdentitySequenceDAO;
import com.wellerix.nav.persistence.relational.dao.UpgradeOrdinalDAO;
import com.wellerix.nav.persistence.relational.dao.UpgradeStatusDAO;
import com.wellerix.nav.persistence.relational.dao.impl.IdentitySequenceDAOImpl;
import com.wellerix.nav.persistence.relational.dao.impl.UpgradeOrdinalDAOImpl;
import com.wellerix.nav.persistence.relational.dao.impl.UpgradeStatusDAOImpl;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.upgrade.AddLongIdentityToElements;
import com.wellerix.nav.server.upgrade.AddLongIdentityToRelations;
import com.wellerix.nav.server.upgrade.ClearRelationIdentity;
import com.wellerix.nav.server.upgrade.DeleteEntities;
import com.wellerix.nav.server.upgrade.DeleteHiveToHdfsRelations;
import com.wellerix.nav.server.upgrade.FixEndpointType;
import com.wellerix.nav.server.upgrade.GenerateAltusFlag;
import com.wellerix.nav.server.upgrade.HiveQueryEngineAttribute;
import com.wellerix.nav.server.upgrade.MergeParentChild;
import com.wellerix.nav.server.upgrade.PopulateEndpointType;
import com.wellerix.nav.server.upgrade.RefreshSolrSchemaToAddLongId;
import com.wellerix.nav.server.upgrade.SetHiveQueryTimes;
import com.wellerix.nav.server.upgrade.SetPartialFlag;
import com.wellerix.nav.server.upgrade.SolrUpgrade;
import com.wellerix.nav.server.upgrade.UpdatePropagatorId;
import com.wellerix.nav.server.upgrade.UpgradeElementIdentities;
import com.wellerix.nav.server.upgrade.schema.AddClusterSchema;
import com.wellerix.nav.server.upgrade.schema.AddClusterUuid;
import com.wellerix.nav.server.upgrade.schema.AddFieldsForSparkLineage;
import com.wellerix.nav.server.upgrade.schema.AddQueryHash;
import com.wellerix.nav.server.upgrade.schema.AddSourceHMSFields;
import com.wellerix.nav.server.upgrade.schema.AddSourceTemplate;
import com.wellerix.nav.server.upgrade.schema.AddUnparsedFlag;
import com.wellerix.nav.upgrade.UpgradeOrdinal;
import com.wellerix.nav.upgrade.UpgradeStatus;
import com.wellerix.nav.utils.CommonUtils;
import com.wellerix.nav.utils.solr.AbstractResultSet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.ObjectArrays;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.mutable.MutableLong;
import org.apache.http.client.HttpClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.BinaryRequestWriter;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Upgrades the solr schema and data.
 *  - 1. The current schema version is read from solr and compared with the latest schema
 *       version dir shipped with the product.
 *  - 2. If they differ, then for each schema version dir newer than the current version, the
 *       documents matched by the queries in its .solr files are stored in a database table and
 *       then deleted from solr.
 *        - Schema version dirs are named by their version number. There is one dir per core
 *          (i.e. nav_elements, nav_relations) holding the .solr files and the core's files.
 *        - See SchemaUpgradeFile for how a .solr file is read.
 *  - 3. The latest schema version dir of each core is copied into solr home, the core is
 *       reloaded and the stored documents are indexed again.
 *  - 4. Progress is recorded in the database so an interrupted upgrade can resume.
 *  - 5. After the schema upgrade, the registered java upgrade steps are executed.
 */
class SolrSchemaUpgrade {
  private static final Logger LOG = LoggerFactory.getLogger(SolrSchemaUpgrade.class);
  /**
   * Java upgrade steps in the order they run. performJavaUpgrade walks this list twice in that
   * order and takes the last entry's ordinal as the newest the build knows.
   */
  private final List<SolrUpgrade> solrUpgradeRegistory = Lists.newLinkedList();
  /**
   * These two files are compared and copied by refreshSolrConfig from the conf dir of the newest
   * core dir into the same place under solr home.
   */
  private static final String SOLR_CONFIG_FILENAME = "solrconfig.xml";
  private static final String STOPWORDS_FILENAME = "stopwords.txt";
  private static final String SOLR_CONFIG_DIRECTORYNAME = "conf";
  /**
   * Shared by insertDocumentsToDb and addAffectedDocuments, so the JSON stored in the upgrade
   * tables is read back with the same settings it was written with.
   */
  private ObjectMapper objectMapper;
  private final NavOptions options;
  private final String sharedSolrSecret;
  private final DataSource dataSource;
  private final PlatformTransactionManager txManager;
  private final TransactionTemplate txTemplate;
  /**
   * Rows per Solr page when extracting documents, and also the batch size handed to every Java
   * step; read from nav.upgrade.batch.size, 100000 when unset.
   */
  private final int numRowsToBatch;
  /**
   * Ordinal of the RefreshSolrSchemaToAddLongId registry step, -1 until initUpgradeRegistry runs.
   * performJavaUpgrade compares the stored ordinal with it, and the skip path and
   * upgradeSolrSchema build their own refresh step under the same ordinal.
   */
  private int uniqueKeyUpdateOrdinal = -1;

  /**
   * Kind of progress row: EXTRACT after each stored page of a query, DELETE after each delete
   * query, INSERT once a core's stored documents are back in Solr and committed, DONE once that
   * core's upgrade table is truncated.
   */
  public enum UpgradeOperationType {
    EXTRACT, DELETE, INSERT, DONE;
  };

  /**
   * The data source is assigned before initUpgradeRegistry runs because the refresh step
   * registered there receives it. The transaction template built on it lets a stored page and its
   * EXTRACT row commit together.
   */
  public SolrSchemaUpgrade(NavServer server, String sharedSolrSecret) {
    this.options = server.getConfig();
    this.dataSource = server.getDataSource();
    this.txManager = new DataSourceTransactionManager(dataSource);
    this.txTemplate = new TransactionTemplate(txManager);
    this.sharedSolrSecret = sharedSolrSecret;
    initializeObjectMapper();
    numRowsToBatch = options.getConfiguration().getInt("nav.upgrade.batch.size", 100000);
    initUpgradeRegistry(options);
  }

  /**
   * With timestamps turned off and this format set, Jackson writes dates as text in UTC with
   * second precision instead of epoch numbers. Locale.ROOT keeps the output the same whatever the
   * server's default locale is.
   */
  @VisibleForTesting
  void initializeObjectMapper() {
    objectMapper = new ObjectMapper();
    objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    df.setTimeZone(TimeZone.getTimeZone("UTC"));
    objectMapper.setDateFormat(df);
  }

  /**
   * Registry of all upgrades to be performed in sequence.
   *
   * Each upgrade step is associated with an ordinal which strictly increases in the order the
   * steps are registered.
   */
  public void initUpgradeRegistry(NavOptions config) {
    // Indices start at 1 and grow by one per registration, so the steps receive 1 through 28 in
    // the order shown. Some step types appear more than once, each with its own index; for example
    // DeleteEntities is registered at 1, 4, 5 and 9.
    int index = 1;
    solrUpgradeRegistory.add(new DeleteEntities(
        index++, config));
    solrUpgradeRegistory.add(new MergeParentChild(
        index++));
    solrUpgradeRegistory.add(
        new PopulateEndpointType(index++));
    solrUpgradeRegistory.add(new DeleteEntities(
        index++, config));
    solrUpgradeRegistory.add(new DeleteEntities(
        index++, config));
    solrUpgradeRegistory.add(new FixEndpointType(
        index++));
    solrUpgradeRegistory.add(new SetPartialFlag(
        index++));
    solrUpgradeRegistory.add(new HiveQueryEngineAttribute(
        index++));
    solrUpgradeRegistory.add(new DeleteEntities(
        index++, config));
    solrUpgradeRegistory.add(new PopulateEndpointType(index++));
    solrUpgradeRegistory.add(new PopulateEndpointType(index++));
    solrUpgradeRegistory.add(new MergeParentChild(
        index++));
    solrUpgradeRegistory.add(new DeleteHiveToHdfsRelations(
        index++));
    solrUpgradeRegistory.add(new SetHiveQueryTimes(
        index++));

    // To transform to long identity.
    solrUpgradeRegistory.add(new AddLongIdentityToElements(
        index++));
    solrUpgradeRegistory.add(new AddLongIdentityToRelations(
        index++));
    // Switches the relations' solr unique key from the string 'identity' to the long 'id'.
    RefreshSolrSchemaToAddLongId refreshSolrSchema = 
      new RefreshSolrSchemaToAddLongId(index++, config, dataSource);
    solrUpgradeRegistory.add(refreshSolrSchema);
    // Kept so performJavaUpgrade can tell whether the stored ordinal predates this step, and so
    // later refreshes reuse its ordinal.
    uniqueKeyUpdateOrdinal = refreshSolrSchema.getOrdinal();
    solrUpgradeRegistory.add(
      new UpgradeElementIdentities(index++));
    solrUpgradeRegistory.add(
        new UpdatePropagatorId(index++));
    solrUpgradeRegistory.add(
        new ClearRelationIdentity(index++));

    solrUpgradeRegistory.add(new AddFieldsForSparkLineage(
        index++));

    solrUpgradeRegistory.add(new AddQueryHash(index++));

    solrUpgradeRegistory.add(new GenerateAltusFlag(index++));

    solrUpgradeRegistory.add(new AddClusterSchema(index++));

    solrUpgradeRegistory.add(new AddSourceTemplate(index++));
    solrUpgradeRegistory.add(new AddSourceHMSFields(index++));
    solrUpgradeRegistory.add(new AddClusterUuid(index++));

    solrUpgradeRegistory.add(new AddUnparsedFlag(index++));
  }

  /**
   * The id sequences are raised first, on both paths, so ids handed out later start above every id
   * already in Solr. The skip path refreshes the schema and sets the Altus flag, then returns
   * without running the registered Java steps. Otherwise the schema upgrade finishes before
   * performJavaUpgrade, so those steps run against the new schema.
   */
  void upgradeSolr() throws Exception {
    HttpClient solrHttpClient = NavServerUtil.getSolrHttpClient(options, sharedSolrSecret);
    String solrUrl = NavServerUtil.getSolrUrl(options);
    HttpSolrServer adminSolrServer = new HttpSolrServer(solrUrl, solrHttpClient);
    SolrServer elementSolrServer = getSolrServer(solrHttpClient, solrUrl,
        "nav_elements");
    SolrServer relationSolrServer = getSolrServer(solrHttpClient, solrUrl,
        "nav_relations");
    NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);

    updateMaxIdInDatabase(adminSolrServer, jdbcTemplate,
        elementSolrServer, relationSolrServer);

    long numElements = NavServerUtil.getNumDocs(elementSolrServer, "nav_elements");
    long numRelations = NavServerUtil.getNumDocs(relationSolrServer, "nav_relations");
    long oneGB = 1024L * 1024L * 1024L;
    long overheadInBytes = 2L * oneGB;
    // Estimate of the heap needed: about 200 bytes per document plus a fixed overhead.
    long totalDocs = numElements + numRelations;
    long oneMB = 1024 * 1024;
    // Only logged when both cores together hold more than 1,048,576 documents. For example,
    // 3,000,000 elements and 2,000,000 relations give 5,000,000 × 200 = 1,000,000,000 bytes plus
    // 2,147,483,648 bytes of overhead, which integer division turns into 3001 MB.
    if (totalDocs > oneMB) {
      long bytesTakenByDocuments = totalDocs * 200 + overheadInBytes;
      long sizeInMB = bytesTakenByDocuments / (oneMB);
      LOG.info("Based on current data size, upgrade may need at least {} MB of heap", sizeInMB);
    }
    
    if (options.getDevOptions().skipSolrUpgrade()) {
      performSkipUpgrade(jdbcTemplate, adminSolrServer, elementSolrServer, relationSolrServer);
      return;
    }

    upgradeSolr(adminSolrServer, elementSolrServer, relationSolrServer, jdbcTemplate);
    performJavaUpgrade(adminSolrServer, elementSolrServer, relationSolrServer, jdbcTemplate);
  }

  /**
   * Builds a client for one core at solrUrl/coreName, sharing the caller's HTTP client, and blocks
   * in waitForSolrToStart before returning. The binary request writer is set on the inner client
   * before any profiling wrapper is added, so it applies on both branches.
   */
  private SolrServer getSolrServer(HttpClient solrHttpClient, String solrUrl, String coreName) {
    String serverUrl = String.format("%s/%s", solrUrl, coreName);
    HttpSolrServer httpSolrServer = new HttpSolrServer(serverUrl, solrHttpClient);
    httpSolrServer.setRequestWriter(new BinaryRequestWriter());
    NavServerUtil.waitForSolrToStart(options, httpSolrServer);
    return options.getDevOptions().doPerformanceProfiling()
        ? new ProfilingSolrServer(httpSolrServer, coreName)
        : httpSolrServer;
  }

  /**
   * The current version comes from Solr unless a status row is left from an interrupted run. In
   * that case CrashAwareSolrSchemaInfo reports an upgrade as needed and lists only the dirs still
   * pending.
   */
  @VisibleForTesting
  void upgradeSolr(
      HttpSolrServer adminSolrServer,
      SolrServer elementSolrServer, SolrServer relationSolrServer,
      NamedParameterJdbcTemplate jdbcTemplate) throws Exception {
    LOG.info("Checking if solr schema upgrade is needed.");
    UpgradeStatusDAO upgradeStatusDAO = 
        new UpgradeStatusDAOImpl(jdbcTemplate);
    Optional<UpgradeStatus> upgradeStatus = upgradeStatusDAO.getUpgradeStatus();
    SolrSchemaInfo schemaInfo;
    if (upgradeStatus.isPresent()) {
      // The upgrade progress is maintained in DB. If there's a valid entry in the DB,
      // then it means that upgrade did not finish successfully. We need to figure out what's
      // the version that needs to be upgraded and resume upgrade.
      schemaInfo = new CrashAwareSolrSchemaInfo(
          options, adminSolrServer, elementSolrServer, relationSolrServer, upgradeStatus.get());
    } else {
      schemaInfo = new SolrSchemaInfo(
          options, adminSolrServer, elementSolrServer, relationSolrServer);
    }

    int currentSchemaVersion = schemaInfo.getCurrentSchemaVersion();
    int productSchemaVersion = schemaInfo.getProductSchemaVersion();
    // A Solr schema newer than the newest shipped dir stops startup with an exception, before
    // anything in Solr or the database is changed.
    if (productSchemaVersion < currentSchemaVersion) {
      String msg = String.format("Current solr schema version %d is more than %d in current"
          + " product build. Data downgrade is not supported. Please revert to previous build of"
          + " Navigator.", currentSchemaVersion, productSchemaVersion);
      LOG.error(msg);
      throw new RuntimeException(msg);
    }
    if (!schemaInfo.isUpgradeNeeded()) {
      LOG.info(String.format("Schema version %d already up to date with latest schema %d.",
          currentSchemaVersion, schemaInfo.getProductSchemaVersion()));
      // Even if we don't need schema upgrade, solrconfig.xml and stopwords.txt may still have
      // changed. Copies them from the product into solr if needed.
      refreshSolrConfig(adminSolrServer, schemaInfo);
      return;
    }

    // Each newer dir is extracted and then deleted, in that order, so documents are in the
    // database before Solr loses them. For example, with current version 3 and dirs 2, 3, 4 and 5,
    // only 4 and 5 are processed, 4 before 5.
    for (SchemaDir schemaDir : schemaInfo.getSchemaDirs()) {
      if (currentSchemaVersion < schemaDir.getVersion()) {
        moveSolrDocsToDb(schemaDir, jdbcTemplate);
        deleteExtractedDocuments(schemaDir, jdbcTemplate);
      }
    }

    // Only the newest dir's files reach solr home; older dirs contribute only their .solr queries.
    // The status row is cleared last, after the documents are back, so a crash anywhere before
    // that resumes on the next start.
    SchemaDir latestSchemaVersionDir = schemaInfo.getLatestSchemaVersionDir();
    upgradeSolrSchema(latestSchemaVersionDir, adminSolrServer, elementSolrServer,
        relationSolrServer, jdbcTemplate);
    addAffectedDocuments(latestSchemaVersionDir.getCoreDirs(), jdbcTemplate);
    cleanUpgradeProgress(jdbcTemplate);
  }

  /**
   * Performs java based upgrade operations.
   *
   * @param adminSolrServer admin solr server.
   * @param elementSolrServer element solr server.
   * @param relationSolrServer relation solr server.
   * @param jdbcTemplate jdbc template used for the upgrade ordinal and progress tables.
   * @throws Exception
   */
  @VisibleForTesting
  void performJavaUpgrade(HttpSolrServer adminSolrServer,
      SolrServer elementSolrServer, SolrServer relationSolrServer,
      NamedParameterJdbcTemplate jdbcTemplate) throws Exception {
    // Steps are picked by isApplicable against the ordinal read here. A stored ordinal above the
    // last registered step's ordinal stops startup with an exception.
    UpgradeOrdinalDAO upgradeOrdinalDAO = new UpgradeOrdinalDAOImpl(jdbcTemplate);
    int currentOrdinal = upgradeOrdinalDAO.getUpgradeOrdinal().getOrdinal();
    int lastOrdinal = Iterables.getLast(solrUpgradeRegistory).getOrdinal();
    LOG.info("Current database upgrade ordinal is {}, latest upgrade step has ordinal {}",
      currentOrdinal, lastOrdinal);

    if (lastOrdinal < currentOrdinal) {
      String msg = String.format("Current data version %d is more than %d in current"
          + " product build. Data downgrade is not supported. Please revert to previous build of"
          + " Navigator.", currentOrdinal, lastOrdinal);
      LOG.error(msg);
      throw new RuntimeException(msg);
    }
    // Every applicable step gets its jdbc template and creates its progress record before any step
    // runs, so this first pass has to stay ahead of the second.
    for (SolrUpgrade upgrade : solrUpgradeRegistory) {
      if (upgrade.isApplicable(currentOrdinal)) {
        upgrade.setJdbcTemplate(jdbcTemplate);
        upgrade.createUpgradeProgress();
      }
    }
    if (currentOrdinal < uniqueKeyUpdateOrdinal) {
      // Before the relations' unique key switches to 'id', result sets are sorted by 'identity',
      // the unique key of both cores until then.
      AbstractResultSet.setSortFields(ImmutableList.of(SchemaField.IDENTITY.getFieldName()),
          SchemaField.IDENTITY.getFieldName());
    }

    // oldOrdinal stays the value read at start while ordinal advances step by step. The ordinal is
    // saved only after a step returns, so a failure inside a step leaves the previous step's
    // ordinal stored.
    UpgradeOrdinal upgradeOrdinal = new UpgradeOrdinal();
    upgradeOrdinal.setOldOrdinal(currentOrdinal);
    for (SolrUpgrade upgrade : solrUpgradeRegistory) {
      if (upgrade.isApplicable(currentOrdinal)) {
        upgrade.upgrade(adminSolrServer, elementSolrServer, relationSolrServer, options, numRowsToBatch);
        // Validation runs only for steps applied in this run and only when the validate-upgrade
        // option is on.
        if (options.validateUpgrade()) {
          upgrade.validate();
        }
      }
      // Record the ordinal of every step, applied or not, up to the last upgrade step.
      upgradeOrdinal.setOrdinal(upgrade.getOrdinal());
      upgradeOrdinalDAO.saveUpgradeOrdinal(upgradeOrdinal);
    }

    flushTlog(elementSolrServer, relationSolrServer);
    // Sets processed entities on the row inserted by startUpgrade. The update runs only after both
    // cores are committed, and when no such row exists it changes nothing.
    String insertQuery = String.format("Update NAV_UPGRADE_PROGRESS_INFO set PROCESSED_ENTITIES = 1");
    try {
      jdbcTemplate.update(insertQuery, Collections.<String, Object>emptyMap());
    } catch (DataAccessException de) {
      String msg = "Database Error encountered while updating java upgrade information.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

   private void flushTlog(SolrServer elementSolrServer,
        SolrServer relationSolrServer) throws Exception {
     // Commit so that the transaction log is flushed into the index.
     elementSolrServer.commit();
     relationSolrServer.commit();
   }

  /**
   * Used when the dev option to skip the Solr upgrade is set. No documents are extracted, deleted
   * or re-added, and no ordinal or status row is written here. Only the refresh step, under the
   * registry's ordinal, and a GenerateAltusFlag step run.
   */
  private void performSkipUpgrade(NamedParameterJdbcTemplate jdbcTemplate, 
      HttpSolrServer adminSolrServer,
      SolrServer elementSolrServer, SolrServer relationSolrServer) throws Exception {
    // Perform the schema upgrade to create fields but don't delete/reindex any data
    RefreshSolrSchemaToAddLongId refreshSolrSchema = 
      new RefreshSolrSchemaToAddLongId(uniqueKeyUpdateOrdinal, options, dataSource); 
    refreshSolrSchema.setJdbcTemplate(jdbcTemplate);
    refreshSolrSchema.upgrade(adminSolrServer, elementSolrServer, relationSolrServer, options, numRowsToBatch);

    GenerateAltusFlag generateAltusFlag = new GenerateAltusFlag(-1); // Not part of the registry.
    generateAltusFlag.setJdbcTemplate(jdbcTemplate);
    generateAltusFlag.upgrade(adminSolrServer, elementSolrServer, relationSolrServer, options, numRowsToBatch);
  }

  /**
   * Resets both upgrade progress tables and inserts one row with three zero columns into
   * NAV_UPGRADE_PROGRESS_INFO. Database errors are converted through PersistUtils and thrown.
   */
  public static void startUpgrade(DataSource dataSource) {
    try {
      NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
      String deleteQuery = "Delete from NAV_UPGRADE_PROGRESS_INFO";
      jdbcTemplate.update(deleteQuery, Collections.<String, Object>emptyMap());
      deleteQuery = "Delete from NAV_UPGRADE_PROGRESS_INFO_STEP";
      jdbcTemplate.update(deleteQuery, Collections.<String, Object>emptyMap());
      String insertQuery = String.format("Insert into NAV_UPGRADE_PROGRESS_INFO values (0, 0, 0)");
      jdbcTemplate.update(insertQuery, Collections.<String, Object>emptyMap());
    } catch (DataAccessException de) {
      String msg = "Database Error encountered while starting database upgrade.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Sets FINISHED and PROCESSED_ENTITIES to 1 on every row of the progress table, which after
   * startUpgrade is the single row it inserted.
   */
  public static void finishUpgrade(DataSource dataSource) {
    try {
      NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
      String updateQuery = String.format("Update NAV_UPGRADE_PROGRESS_INFO set FINISHED = 1,"
          + " PROCESSED_ENTITIES = 1");
      jdbcTemplate.update(updateQuery, Collections.<String, Object>emptyMap());
    } catch (DataAccessException de) {
      String msg = "Database Error encountered while finishing database upgrade.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Stores documents from solr (identified by the upgrade queries) as JSON in the core's upgrade
   * table in the database, so that later on they can be re-indexed again.
   */
  private void moveSolrDocsToDb(SchemaDir schemaDir, NamedParameterJdbcTemplate jdbcTemplate)
      throws Exception {
    // Table per core, e.g. NAV_ELEMENTS_UPGRADE; the single named parameter holds the JSON of one
    // document.
    for (final CoreSchemaDir coreSchemaDir : schemaDir.getCoreDirs()) {
      final String sqlQuery = String.format("Insert into %s values(:docs)",
        coreSchemaDir.getUpgradeTableName());
      for (SchemaUpgradeFile upgradeFile : coreSchemaDir.getUpgradeFiles()) {
        for (final String line : upgradeFile.getQueries()) {
          // Sorting by extractor run id and then identity gives the cursor a fixed order across
          // pages, which is what makes a saved cursor mark point at the same place after a
          // restart.
          SolrQuery query = new SolrQuery(line).setRows(numRowsToBatch).addSort(
              SolrQuery.SortClause.asc(
                  SchemaField.EXTRACTOR_RUN_ID.getFieldName())).addSort(
              SolrQuery.SortClause.asc(
                  SchemaField.IDENTITY.getFieldName()));
          // Starts at the first match ('*') except for the query recorded before a crash, which
          // gets its saved next cursor mark.
          String cursorMark = upgradeFile.getCursorMark(line);
          String nextCursorMark = null;
          do {
            query.set("cursorMark", cursorMark); // Resumable for crashes.
            // POST sends the query parameters in the request body instead of the URL.
            final QueryResponse rsp = coreSchemaDir.getSolrServer().query(query, SolrRequest.METHOD.POST);
            nextCursorMark = rsp.getNextCursorMark();

            final String finalNextCursorMark = nextCursorMark;
            // The page insert and its EXTRACT row, which holds the next cursor mark, share one
            // transaction. An exception, rethrown unchecked by Throwables.propagate, rolls both
            // back, so on resume the stored cursor mark always points just past the last page
            // actually saved.
            txTemplate.execute(new TransactionCallbackWithoutResult() {
              @Override
              protected void doInTransactionWithoutResult(TransactionStatus status) {
              try {
                insertDocumentsToDb(jdbcTemplate, sqlQuery, rsp);
                recordUpgradeProgressNoTx(schemaDir.getVersion(), coreSchemaDir.getCoreName(),
                    upgradeFile.getName(), line, finalNextCursorMark, UpgradeOperationType.EXTRACT,
                    jdbcTemplate);
              } catch (Exception e) {
                Throwables.propagate(e);
              }
            }});
            // A short page means the cursor is exhausted. With 250,000 matches and pages of
            // 100,000, pages of 100,000, 100,000 and 50,000 are stored and the third ends the
            // loop. With exactly 200,000 matches, a third, empty page is fetched and recorded
            // before the loop ends.
            if (rsp.getResults().size() < numRowsToBatch) {
              break;
            }
            cursorMark = nextCursorMark;
          } while (true);
        }
      }
    }
  }

  /**
   * Each document becomes one JSON CLOB row, and the whole page is sent as one JDBC batch. An
   * empty page returns before building an empty batch.
   */
  private void insertDocumentsToDb(NamedParameterJdbcTemplate jdbcTemplate,
      String query, QueryResponse rsp) throws Exception {
    // Go through rows one by one and write those to the database.
    SolrDocumentList results = rsp.getResults();
    if (results.size() == 0) {
      return;
    }
    SqlParameterSource[] params = ObjectArrays.newArray(SqlParameterSource.class,
      results.size());

    int i = 0;
    for (SolrDocument doc : results) {
      String jsonDoc  = objectMapper.writeValueAsString(doc);
      MapSqlParameterSource paramSource = new MapSqlParameterSource();
      paramSource.addValue("docs", jsonDoc, Types.CLOB);
      params[i++] = paramSource;
    }
    try {
      jdbcTemplate.batchUpdate(query, params);
    } catch (DataAccessException de) {
      String msg = "Database Error encountered while inserting affected solr daocuments to the database.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Runs after every page of the dir is stored. It uses getAllQueries, which subclasses cannot
   * override, so on resume every query of the recorded file is deleted again, not only those from
   * the recorded query on. A DELETE row is written after each query.
   */
  private void deleteExtractedDocuments(SchemaDir schemaDir,
      NamedParameterJdbcTemplate jdbcTemplate) throws IOException, SolrServerException {
    for (CoreSchemaDir coreSchemaDir : schemaDir.getCoreDirs()) {
      for (SchemaUpgradeFile upgradeFile : coreSchemaDir.getUpgradeFiles()) {
        for (String line : upgradeFile.getAllQueries()) {
          coreSchemaDir.getSolrServer().deleteByQuery(line);
          recordUpgradeProgress(schemaDir.getVersion(), coreSchemaDir.getCoreName(),
              upgradeFile.getName(), line, "", UpgradeOperationType.DELETE, jdbcTemplate);
        }
      }
    }
  }

  /**
   * Copies everything in the core upgrade dir (for each core) into the corresponding core dir
   * under solr home and reloads the core.
   */
  private void upgradeSolrSchema(SchemaDir latestSchemaDir, HttpSolrServer adminSolrServer,
      SolrServer elementSolrServer, SolrServer relationSolrServer,
      NamedParameterJdbcTemplate jdbcTemplate) throws Exception {
    // Each core dir of the newest version is copied to solrHome/coreName, e.g.
    // solrHome/nav_relations. Files present only under solr home are left in place.
    File solr = new File(options.getSolrHome());
    for (CoreSchemaDir core : latestSchemaDir.getCoreDirs()) {
      String coreName = core.getCoreName();
      File coreDir = core.getCoreSchemaDir();
      File solrDestDir = new File(solr, coreName);
      // The latest dir is copied over the existing core dir, replacing files with the same name.
      FileUtils.copyDirectory(coreDir, solrDestDir);
    }
    // A reload alone keeps the schema in conf/managed-schema. As on the skip path, this step
    // drops it, so both cores are built from the copied schema files (with the long id as the
    // relations' unique key), and adds the custom properties' fields back.
    RefreshSolrSchemaToAddLongId refreshSolrSchema =
        new RefreshSolrSchemaToAddLongId(uniqueKeyUpdateOrdinal, options, dataSource);
    refreshSolrSchema.setJdbcTemplate(jdbcTemplate);
    refreshSolrSchema.upgrade(adminSolrServer, elementSolrServer, relationSolrServer, options,
        numRowsToBatch);
  }
  
  /**
   * Refresh solr-config in each core if necessary.
   */
  private void refreshSolrConfig(SolrServer adminSolrServer, SolrSchemaInfo schemaInfo)
      throws Exception {
    // Runs only when no schema upgrade is needed. Both files come from conf under the newest core
    // dir and go to solrHome/coreName/conf. A core is reloaded when either copy reports a change
    // and left alone otherwise.
    SchemaDir latestSchemaDir = schemaInfo.getLatestSchemaVersionDir();
    String solrHome = options.getSolrHome();
    for (CoreSchemaDir core : latestSchemaDir.getCoreDirs()) {
      String coreName = core.getCoreName();
      String schemaDirPath = core.getCoreSchemaDir().getPath();

      // Copy over solrconfig.xml if necessary.
      java.nio.file.Path solrConfigFileSrc = Paths.get(
          schemaDirPath, SOLR_CONFIG_DIRECTORYNAME, SOLR_CONFIG_FILENAME);
      java.nio.file.Path solrConfigFileDest = Paths.get(
          solrHome, coreName, SOLR_CONFIG_DIRECTORYNAME, SOLR_CONFIG_FILENAME);
      boolean configHasChanged = CommonUtils.copyFileIfChanged(
          solrConfigFileSrc, solrConfigFileDest);
          
      // Copy over stopwords.txt if necessary.
      java.nio.file.Path solrStopwordsFileSrc = Paths.get(
          schemaDirPath, SOLR_CONFIG_DIRECTORYNAME, STOPWORDS_FILENAME);
      java.nio.file.Path solrStopwordsFileDest = Paths.get(
          solrHome, coreName, SOLR_CONFIG_DIRECTORYNAME, STOPWORDS_FILENAME);
      boolean stopwordsHasChanged = CommonUtils.copyFileIfChanged(
          solrStopwordsFileSrc, solrStopwordsFileDest);
          
      if (configHasChanged || stopwordsHasChanged) {
        // Reload core to activate the copied config and stopwords.
        SolrAdminRequest.reloadCore(adminSolrServer, core.getCoreName());
      }
    }
  }

  /**
   * After the schema upgrade occurs, documents will be reindexed using the new
   * schema. The documents are those stored in the upgrade tables by moveSolrDocsToDb.
   */
  private void addAffectedDocuments(List<CoreSchemaDir> cores,
      NamedParameterJdbcTemplate jdbcTemplate) throws SQLException, IOException, SolrServerException {
    // Rows are handled one at a time in the callback. A failure there is rethrown unchecked and
    // stops the query, leaving the table and the status row as they were, so the next start
    // resumes from them.
    final int solrCommitBatchSize = options.getSolrCommitBatchSize();
    try {
      for (CoreSchemaDir core : cores) {
        final String coreName = core.getCoreName();
        final SolrServer solrServer = core.getSolrServer();
        final MutableLong numDocs = new MutableLong(0L);
        String query = String.format("select * from %s", core.getUpgradeTableName());
        jdbcTemplate.query(query, new RowCallbackHandler() {
          @Override
          public void processRow(ResultSet rs) throws SQLException {
            Clob docClob = rs.getClob(1); // Only 1 column exists. No need to check for name.
            try {
              // The JSON written by insertDocumentsToDb is read back as a field map and converted
              // to an input document before it is added.
              SolrDocument doc = objectMapper.readValue(docClob.getCharacterStream(), SolrDocument.class);
              // Solr treats a positive _version_ on an add as an optimistic concurrency check
              // against the stored document, and that document was deleted earlier, so the field
              // is dropped.
              doc.remove("_version_");
              SolrInputDocument solrDoc = ClientUtils.toSolrInputDocument(doc);
              solrServer.add(solrDoc);
              numDocs.increment();
              // Commits every solrCommitBatchSize documents. With 2,500 rows and a size of 1,000,
              // commits happen after 1,000 and 2,000, and the commit after the query covers the
              // last 500.
              if (numDocs.longValue() % solrCommitBatchSize == 0) {
                solrServer.commit();
              }
            } catch (Exception e) {
              Throwables.propagate(e);
            }
          }
        });
        solrServer.commit();
        // Integer.MAX_VALUE is above every dir version, so a status row written from here on
        // leaves no pending dirs on resume.
        recordUpgradeProgress(Integer.MAX_VALUE, coreName, "", "", "",
            UpgradeOperationType.INSERT, jdbcTemplate);

        // Once documents are back in solr, they don't need to be stored in Db any more.
        String deleteQuery = String.format("TRUNCATE TABLE %s", core.getUpgradeTableName());
        // The truncate runs only after the commit and the INSERT row, so stored documents leave
        // the database only once they are committed in Solr.
        jdbcTemplate.getJdbcOperations().execute(deleteQuery);
        recordUpgradeProgress(Integer.MAX_VALUE, coreName, "", "", "",
            UpgradeOperationType.DONE, jdbcTemplate);
      }
    } catch (DataAccessException de) {
      String msg = "Database Error encountered while saving affected documents.";
      throw PersistUtils.handleDataAccessException(msg, "", de, LOG);
    }
  }

  /**
   * Wraps the status write in its own transaction for callers that are not already inside one.
   * moveSolrDocsToDb calls the NoTx form directly inside its page transaction.
   */
  private void recordUpgradeProgress(
      final int schemaVersion, final String coreName, final String schemaUpgradeFileName,
      final String query, final String cursorMark, final UpgradeOperationType operationType,
      final NamedParameterJdbcTemplate jdbcTemplate) {
    txTemplate.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus status) {
        recordUpgradeProgressNoTx(schemaVersion, coreName, schemaUpgradeFileName, query, cursorMark,
            operationType, jdbcTemplate);
      }});
  }

  /**
   * Replaces the status row rather than appending to it. Because the delete and the add run in the
   * caller's transaction, a rollback restores the previous row.
   */
  private void recordUpgradeProgressNoTx(int schemaVersion, String coreName,
      String schemaUpgradeFileName, String query, String cursorMark,
      UpgradeOperationType operationType, NamedParameterJdbcTemplate jdbcTemplate) {
    UpgradeStatusDAO upgradeStatusDAO = new UpgradeStatusDAOImpl(jdbcTemplate);
    // only keep 1 row at a time
    upgradeStatusDAO.cleanUpgradeSatus();
    UpgradeStatus upgradeStatus = new UpgradeStatus();
    upgradeStatus.setSchemaVersion(schemaVersion);
    upgradeStatus.setCoreName(coreName);
    upgradeStatus.setFileName(schemaUpgradeFileName);
    upgradeStatus.setQuery(query);
    upgradeStatus.setCursorMark(cursorMark);
    upgradeStatus.setOperationType(operationType.name());
    upgradeStatusDAO.addUpgradeSatus(upgradeStatus);
  }

  /**
   * Removing the row marks the schema upgrade complete, so the next start finds no status and
   * builds a plain SolrSchemaInfo.
   */
  private void cleanUpgradeProgress(NamedParameterJdbcTemplate jdbcTemplate) {
    UpgradeStatusDAO upgradeStatusDAO = new UpgradeStatusDAOImpl(jdbcTemplate);
    upgradeStatusDAO.cleanUpgradeSatus();
  }

  /**
   * Reads the shipped dirs and the version Solr reports once, in the constructor. The last dir is
   * taken as the newest, so the dirs must come in ascending version order, and at least one must
   * exist or the array lookup throws.
   */
  private static class SolrSchemaInfo {
    private final SchemaDir[] schemaDirs;
    private final int currentSchemaVersion;
    public SolrSchemaInfo(NavOptions options, SolrServer adminSolrServer,
        SolrServer elementSolrServer, SolrServer relationSolrServer)
        throws Exception {
      List<SchemaDir> dirs = Lists.newLinkedList();
      for (File dir : SolrAdminRequest.getOrderedSchemaDirs(options)) {
        dirs.add(new SchemaDir(dir, elementSolrServer, relationSolrServer));
      }
      this.schemaDirs = dirs.toArray(new SchemaDir[dirs.size()]);
      this.currentSchemaVersion = SolrAdminRequest.getCurrentSchemaVersion(adminSolrServer);
    }

    public SchemaDir[] getSchemaDirs() {
      return schemaDirs;
    }

    /**
     * Any difference counts here, but upgradeSolr has already rejected a Solr version above the
     * product's before asking.
     */
    public boolean isUpgradeNeeded() {
      return currentSchemaVersion != getProductSchemaVersion();
    }

    public int getCurrentSchemaVersion() {
      return currentSchemaVersion;
    }

    public int getProductSchemaVersion() {
      return getLatestSchemaVersionDir().getVersion();
    }

    public SchemaDir getLatestSchemaVersionDir() {
      return schemaDirs[schemaDirs.length - 1];
    }
  }

  /**
   * Example: with dirs 3, 4 and 5 and a status row recorded at version 4, the pending dirs are [4,
   * wrapped to resume from the status, 5]; dir 3 is dropped.
   */
  private static class CrashAwareSolrSchemaInfo extends SolrSchemaInfo {
    private final SchemaDir[] pendingSchemaDirs;

    public CrashAwareSolrSchemaInfo(
        NavOptions options, SolrServer adminSolrServer, SolrServer elementSolrServer,
        SolrServer relationSolrServer, UpgradeStatus upgradeStatus) throws Exception {
      super(options, adminSolrServer, elementSolrServer, relationSolrServer);
      List<SchemaDir> dirs = Lists.newLinkedList();
      // Calls super explicitly: the overriding getSchemaDirs would return pendingSchemaDirs, which
      // is not assigned yet.
      for (SchemaDir dir : super.getSchemaDirs()) {
        if (dir.getVersion() > upgradeStatus.getSchemaVersion()) {
          dirs.add(dir);
        } else if (dir.getVersion() == upgradeStatus.getSchemaVersion()) {
          CrashAwareSchemaDir schemaDir = new CrashAwareSchemaDir(
              dir.getDir(), elementSolrServer, relationSolrServer, upgradeStatus);
          dirs.add(schemaDir);
        }
      }
      this.pendingSchemaDirs = dirs.toArray(new SchemaDir[dirs.size()]);
    }

    @Override
    public SchemaDir[] getSchemaDirs() {
      return pendingSchemaDirs;
    }

    @Override
    public boolean isUpgradeNeeded() {
      // A status row means a run was cut short, so the upgrade resumes even when Solr already
      // reports the newest version.
      return true;
    }

    @Override
    public SchemaDir getLatestSchemaVersionDir() {
      // A status recorded after the re-adding began (INSERT or DONE) leaves no dir pending: the
      // newest dir is copied again and the stored documents of both cores are added.
      return pendingSchemaDirs.length == 0 ? super.getLatestSchemaVersionDir()
          : pendingSchemaDirs[pendingSchemaDirs.length - 1];
    }
  }

  /**
   * The dir's name is its version, so a dir named 5 has version 5, and a name that is not an
   * integer makes parseInt throw. Both cores' subdirs, with their .solr files, are read when the
   * object is built.
   */
  private static class SchemaDir {
    private final File dir;
    private final int version;
    private final CoreSchemaDir elementCoreDir;
    private final CoreSchemaDir relationCoreDir;

    public SchemaDir(File dir, SolrServer elementSolrServer, SolrServer relationSolrServer)
        throws IOException {
      this.dir = dir;
      this.version = getSchemaVersion(dir);
      elementCoreDir = new CoreSchemaDir(dir, "nav_elements", elementSolrServer);
      relationCoreDir = new CoreSchemaDir(dir, "nav_relations", relationSolrServer);
    }

    public File getDir() {
      return dir;
    }

    public int getVersion() {
      return version;
    }

    /**
     * Elements always come before relations, so every loop over core dirs finishes nav_elements
     * first. CrashAwareSchemaDir relies on this when it drops the element core for a status
     * recorded on nav_relations.
     */
    public List<CoreSchemaDir> getCoreDirs() {
      return ImmutableList.of(elementCoreDir, relationCoreDir);
    }

    protected CoreSchemaDir getRelationCoreDir() {
      return relationCoreDir;
    }

    private int getSchemaVersion(File schemaDir) {
      return Integer.parseInt(schemaDir.getName());
    }
  }

  /**
   * A status on nav_elements resumes elements from the recorded file and processes relations in
   * full. A status on nav_relations means elements were finished, so only relations remain. Any
   * other core name fails checkState with IllegalStateException.
   */
  private static class CrashAwareSchemaDir extends SchemaDir {
    private final List<CoreSchemaDir> coreSchemaDirs;

    public CrashAwareSchemaDir(File dir, SolrServer elementSolrServer,
        SolrServer relationSolrServer, UpgradeStatus upgradeStatus) throws IOException {
      super(dir, elementSolrServer, relationSolrServer);
      String coreName = upgradeStatus.getCoreName();
      if ("nav_elements".equals(coreName)) {
        CrashAwareCoreSchemaDir elementCore = new CrashAwareCoreSchemaDir(
            dir, "nav_elements",
            elementSolrServer, upgradeStatus);
        this.coreSchemaDirs = ImmutableList.of(elementCore, getRelationCoreDir());
      } else if ("nav_relations".equals(coreName)) {
        CrashAwareCoreSchemaDir relationsCore = new CrashAwareCoreSchemaDir(
            dir, "nav_relations",
            relationSolrServer, upgradeStatus);
        this.coreSchemaDirs = ImmutableList.of(relationsCore);
      } else {
        Preconditions.checkState(false, "Invalid core name: " + coreName);
        this.coreSchemaDirs = Collections.emptyList();
      }
    }

    @Override
    public List<CoreSchemaDir> getCoreDirs() {
      return coreSchemaDirs;
    }
  }

  private static class CoreSchemaDir {
    private final String coreName;
    private final File coreSchemaDir;
    private final SolrServer solrServer;
    private final List<SchemaUpgradeFile> upgradeFiles;

    public CoreSchemaDir(File parentDir, String coreName, SolrServer solrServer)
        throws IOException {
      // Core subdir under the version dir, named after the core, e.g. the dir for version 5
      // contains nav_elements and nav_relations.
      this.coreSchemaDir = new File(parentDir, coreName);
      this.solrServer = solrServer;
      this.coreName = coreName;
      // Only get files that end with .solr
      File[] solrUpgradeFiles = coreSchemaDir.listFiles(new FileFilter() {
        @Override
        public boolean accept(File path) {
          return path.getName().toLowerCase().endsWith(".solr");
        }
      });
      // Files sort by their path, so names compare as text and 10.solr comes before 2.solr. A
      // missing core dir makes listFiles return null, and the sort then throws.
      Arrays.sort(solrUpgradeFiles);
      // Pre-read the solr files because we need to iterate them. We could not execute deletion
      // queries while still in the middle of iterating query files.
      upgradeFiles = Lists.newArrayListWithExpectedSize(solrUpgradeFiles.length);
      for (File solrUpgradeFile : solrUpgradeFiles) {
        upgradeFiles.add(new SchemaUpgradeFile(solrUpgradeFile));
      }
    }

    public File getCoreSchemaDir() {
      return coreSchemaDir;
    }

    public SolrServer getSolrServer() {
      return solrServer;
    }

    public String getCoreName() {
      return coreName;
    }

    /**
     * e.g. nav_elements gives NAV_ELEMENTS_UPGRADE. moveSolrDocsToDb inserts into this table, and
     * addAffectedDocuments reads it and then truncates it.
     */
    public String getUpgradeTableName() {
      return String.format("%s_UPGRADE", coreName.toUpperCase());
    }

    public List<SchemaUpgradeFile> getUpgradeFiles() throws IOException {
      return upgradeFiles;
    }
  }

  /**
   * Returns the upgrade files starting from the one recorded in the upgrade status.
   */
  private static class CrashAwareCoreSchemaDir extends CoreSchemaDir {
    private final UpgradeStatus upgradeStatus;

    public CrashAwareCoreSchemaDir(File parentDir, String coreName, SolrServer solrServer,
        UpgradeStatus upgradeStatus) throws IOException {
      super(parentDir, coreName, solrServer);
      this.upgradeStatus = upgradeStatus;
    }

    /**
     * Example: with files a.solr, b.solr and c.solr and b.solr recorded, the result is [b.solr
     * resuming at the recorded query and cursor, c.solr]; a.solr was finished before the crash and
     * is dropped.
     */
    @Override
    public List<SchemaUpgradeFile> getUpgradeFiles() throws IOException {
      final String lastUpgradedFile = upgradeStatus.getFileName();
      List<SchemaUpgradeFile> upgradeFiles = super.getUpgradeFiles();
      int idx = Iterables.indexOf(upgradeFiles, new Predicate<SchemaUpgradeFile>() {
        @Override
        public boolean apply(SchemaUpgradeFile upgradeFile) {
          return upgradeFile.getName().equals(lastUpgradedFile);
        }
      });
      if (idx == -1) {
        return Collections.emptyList(); // The recorded file is not among the upgrade files.
      }
      List<SchemaUpgradeFile> ret = Lists.newLinkedList();
      ret.add(new CrashAwareSchemaUpgradeFile(
          upgradeFiles.get(idx).getFile(), upgradeStatus));
      for (int i = idx + 1; i < upgradeFiles.size(); i++) {
        ret.add(upgradeFiles.get(i));
      }
      return ret;
    }
  }

  private static class SchemaUpgradeFile {
    private final File upgradeFile;
    private final List<String> queries;

    /**
     * The file is read as ISO-8859-1. Blank lines and lines whose trimmed text starts with // are
     * skipped, and each remaining line, kept untrimmed, is one Solr query.
     */
    public SchemaUpgradeFile(File upgradeFile) throws IOException {
      this.queries = Lists.newLinkedList();
      this.upgradeFile = upgradeFile;
      List<String> lines = FileUtils.readLines(upgradeFile, Charsets.ISO_8859_1);
      for (String line : lines) {
        String trimmedLine = line.trim();
        if (trimmedLine.length() == 0) {
          continue;
        }
        if (trimmedLine.startsWith("//")) {
          continue;
        }
        queries.add(line);
      }
    }

    public List<String> getQueries() {
      return queries;
    }

    /**
     * Declared final so the crash-aware subclass cannot narrow it: deletion always covers every
     * query in the file.
     */
    public final List<String> getAllQueries() {
      return queries;
    }

    public String getName() {
      return upgradeFile.getName();
    }

    public File getFile() {
      return upgradeFile;
    }

    /**
     * '*' is Solr's cursor mark for the start of a result set. The query argument is used only by
     * the crash-aware subclass.
     */
    public String getCursorMark(String query) {
      return "*";
    }
  }

  private static class CrashAwareSchemaUpgradeFile extends SchemaUpgradeFile {
    private final UpgradeStatus upgradeStatus;
    public CrashAwareSchemaUpgradeFile(File upgradeFile, UpgradeStatus upgradeStatus) throws IOException {
      super(upgradeFile);
      Preconditions.checkNotNull(upgradeStatus);
      this.upgradeStatus = upgradeStatus;
    }

    @Override
    public List<String> getQueries() {
      // The recorded query is kept rather than skipped because its pages may be only partly
      // stored; getCursorMark then resumes it after the last stored page. If a query appears
      // twice, indexOf picks its first copy.
      String lastUpgrdeQuery = upgradeStatus.getQuery();
      List<String> queries = super.getQueries();
      int idx = queries.indexOf(lastUpgrdeQuery);
      if (idx == -1) {
        return Collections.emptyList(); // The recorded query is not in this file.
      }
      return queries.subList(idx, queries.size());
    }

    @Override
    public String getCursorMark(String query) {
      // Only the recorded query resumes midway; the queries after it in the file start from '*'. A
      // null query is compared as an empty string.
      return Strings.nullToEmpty(query).equals(upgradeStatus.getQuery()) 
          ? upgradeStatus.getCursorMark()
          : "*";
    }
  }
  
  /**
   * Example: with 500 as the highest element id in Solr and 300 as the stored element sequence,
   * the sequence becomes 501, while a stored 600 is left as is. The sequences are only ever
   * raised, and the row is saved only when at least one of them changed.
   */
  @VisibleForTesting
  void updateMaxIdInDatabase(SolrServer adminSolrServer,
      NamedParameterJdbcTemplate jdbcTemplate, SolrServer elementSolrServer,
      SolrServer relationSolrServer) throws Exception {

    // Get the highest id of elements and relations in Solr.
    long elementsMaxIdInSolr = NavServerUtil.
        getMaxIdInSolr(adminSolrServer, "nav_elements", elementSolrServer);
    long relationsMaxIdInSolr = NavServerUtil.getMaxIdInSolr(
        adminSolrServer, "nav_relations", relationSolrServer);
    IdentitySequenceDAO identitySequenceDAO = new IdentitySequenceDAOImpl(jdbcTemplate);
    IdentitySequence identitySequence = identitySequenceDAO.getIdentitySequence();
    long elementSequenceInDB = identitySequence.getElementIdentity();
    long relationSequenceInDB = identitySequence.getRelationIdentity();
    boolean saveIdentitySequenceToDB = false;
    if (elementSequenceInDB <= elementsMaxIdInSolr) {
      // Initialize element sequence to value larger by 1 than the largest one in Solr.
      identitySequence.setElementIdentity(elementsMaxIdInSolr + 1);
      saveIdentitySequenceToDB = true;
    }
    if (relationSequenceInDB <= relationsMaxIdInSolr) {
      // Initialize relation sequence to value larger by 1 than the largest one in Solr.
      identitySequence.setRelationIdentity(relationsMaxIdInSolr + 1);
      saveIdentitySequenceToDB = true;
    }
    if (saveIdentitySequenceToDB) {
      identitySequenceDAO.saveIdentitySequence(identitySequence);
    }
  }

}
