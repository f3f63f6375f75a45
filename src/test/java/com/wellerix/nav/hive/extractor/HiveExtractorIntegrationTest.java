/*
 * Integration tests that drive HiveExtractor against a Mockito-mocked HiveMetaStoreClient and
 * check what it writes into the entity, relation and search stores that come from the Spring
 * context and the base test class. Each test stubs databases, tables, views, columns or partitions
 * through HiveExtractorMockDataHelper, builds an extractor from a HiveExtractorContext, calls run
 * one or more times, and then queries entities, relations or the saved HiveExtractorState. setUp
 * points NavOptions at a per-test temp directory that holds extractor state, and cleanup deletes
 * it. Several tests change the mocked metastore between runs to cover incremental behaviour:
 * changed table parameters, dropped or replaced tables and views, unchanged versus changed
 * partitions, and entities stored before extraction whose tags, name and description must survive
 * it.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.DataServiceTestConfiguration;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.integration.BaseIntegrationTest;
import com.wellerix.nav.integration.VerificationUtils;
import com.wellerix.nav.integration.model.hive.HiveTable;
import com.wellerix.nav.integration.model.hive.HiveTestData;
import com.wellerix.nav.integration.model.hive.HiveView;
import com.wellerix.nav.persistence.relational.DataSourceConfiguration;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.wellerix.nav.search.SchemaField;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.MockitoAnnotations;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Runs under Spring's JUnit 4 runner with the prod profile active. The fields em, rm, emf, rmf,
 * navOptions, sources, sequenceGenerator and genericExtractorRunId are inherited from
 * BaseIntegrationTest, not declared here. navOptions must be a Mockito mock or spy, because setUp
 * stubs it with Mockito.when.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ActiveProfiles("prod")
@ContextHierarchy({
    // A context hierarchy is ordered parent first. The data source configuration is the root, the
    // embedded Solr XML context is its child, and the test data service configuration is the
    // innermost child, which can see beans from both.
    @ContextConfiguration(classes = DataSourceConfiguration.class),
    @ContextConfiguration("classpath:spring-test-embedded-solr.xml"),
    @ContextConfiguration(classes = DataServiceTestConfiguration.class)})
public class HiveExtractorIntegrationTest extends BaseIntegrationTest {
  // Partition batch size given to every extractor through the navOptions stub in setUp.
  private static final int PART_BATCH_SIZE = 5;

  // Metastore client mock, created anew for each test by initMocks. Every database, table, view
  // and partition that the extractor reads is stubbed onto it through HiveExtractorMockDataHelper.
  @Mock
  private HiveMetaStoreClient metastore;
  // DAO instance that every extractor.run call receives.
  private HiveExtractorDao dao;
  // Mockito spy over dao. Only the mockColumns calls receive it; run is always given dao itself.
  private HiveExtractorDao spyDao;
  // Identity generator used by the bulk and parameter tests, and for the column identities passed
  // to mockColumns.
  private DummyHiveIdGenerator dummyHiveIdGenerator;
  // HiveIdGenerator instance given to the extractor contexts of the later tests. The
  // preregistration tests use it to build the identities they look up.
  private HiveIdGenerator hiveIdGenerator;
  // Per-test directory returned by navOptions.getDataDir(). It is null until setUp reaches
  // createTempDir.
  private File tempDir;
  // Built fresh in setUp and shared by every extractor context in a test, so successive runs
  // within one test use the same store.
  private ExtractorStateStore stateStore;
  // Source entries taken from the inherited sources map. The Hive source's identity and id feed
  // every generated identity and resource id in these tests.
  private Source source;
  private Source hdfsSource;

  // Captors filled by the createHPartition verifications in the two partition tests. The captured
  // values are not read afterwards.
  @Captor
  ArgumentCaptor<Partition> partitionCaptor;
  @Captor
  ArgumentCaptor<HTable> tableCaptor;
  @Captor
  ArgumentCaptor<HDatabase> databaseCaptor;

  // Deletes the temp data dir after each test. JUnit 4 makes a new instance per test, so tempDir
  // is still null here if setUp failed before createTempDir ran; the null check handles that case.
  @After
  public void cleanup() throws Exception {
    if (tempDir != null) {
      FileUtils.deleteDirectory(tempDir);
    }
  }

  // Runs before each test on a fresh instance, so mocks, captors, DAOs, generators and the state
  // store are never shared between tests.
  @Before
  public void setUp() throws Exception {
    // The Hive and HDFS sources are looked up per test from the inherited map, keyed by
    // SourceType.
    source = sources.get(SourceType.HIVE);
    hdfsSource = sources.get(SourceType.HDFS);
    // Creates the @Mock metastore and the @Captor fields. This must happen before any test stubs
    // metastore or verifies with a captor.
    MockitoAnnotations.initMocks(this);
    tempDir = Files.createTempDir();
    // Stubbed before ExtractorStateStore is built from navOptions on the next line. Whenever the
    // store reads the data dir, it gets the temp path that cleanup removes.
    Mockito.when(navOptions.getDataDir()).thenReturn(tempDir.getAbsolutePath());
    // One store per test. Every extractor built in the test receives this same instance, so state
    // saved by one run is what loadState returns after it.
    stateStore = new ExtractorStateStore(navOptions);
    dao = new HiveExtractorDao();
    // Mockito.spy copies dao's field state into a new object. Stubs placed on spyDao by
    // mockColumns therefore do not change dao.
    spyDao = Mockito.spy(dao);
    dummyHiveIdGenerator = new DummyHiveIdGenerator();
    // A separate real generator instance, distinct from the dummy one, for tests whose identities
    // must match what HiveIdGenerator produces.
    hiveIdGenerator = new HiveIdGenerator();
    // Poll period of 1800 seconds returned to anything that asks navOptions for it.
    Mockito.when(navOptions.getExtractorPollPeriodSecs()).thenReturn(1800);
    Mockito.when(navOptions.getExtractorHiveMaxWait()).thenReturn(2520);
    // Routes PART_BATCH_SIZE, which is 5, to the extractor's partition batching.
    Mockito.when(navOptions.getExtractorHivePartBatchSize()).thenReturn(PART_BATCH_SIZE);
    // getExtractorHiveMaxWait is stubbed twice. Mockito answers with the most recent stubbing, so
    // callers get 1 and not 2520.
    Mockito.when(navOptions.getExtractorHiveMaxWait()).thenReturn(new Integer(1));
    // The default exclusion list for table and view properties is in force, so parameter
    // comparisons in the fixtures run with those exclusions applied.
    Mockito
        .when(navOptions.getHiveTableAndViewPropertiesToExclude())
        .thenReturn(NavOptions.HIVE_DEFAULT_PROPS_TO_EXCLUDE);
  }

  // Builds a search query that matches every column whose first-class parent is one of the
  // fixture's tables or views. Fixture identity strings are resolved to numeric entity ids through
  // em.findByIds, the ids are collected in a HashSet, and each id becomes a
  // FIRST_CLASS_PARENT_ID:id clause joined with " OR ". For example, ids 12 and 15 give
  // "<field>:12 OR <field>:15", in HashSet iteration order. If no entities come back, the joiner
  // returns an empty string.
  private String createFetchColsQuery(HiveTestData htd) {
    Collection<String> tableAndViewIDs = Lists.newArrayList();
    for (HiveTable tbl : htd.tables) {
      // Each fixture entry keeps its identity in keyValPairs under the IDENTITY field name.
      tableAndViewIDs.add(tbl.keyValPairs.get(SchemaField.IDENTITY
          .getFieldName()));
    }
    for (HiveView view : htd.views) {
      tableAndViewIDs.add(view.keyValPairs.get(SchemaField.IDENTITY
          .getFieldName()));
    }
    Set<? extends Entity> fetchedEntities = em.findByIds(tableAndViewIDs);
    // A set, so two fixture entries that resolve to the same entity produce only one clause.
    Collection<Long> longIds = Sets.newHashSet();
    for (Entity fetchedEntity : fetchedEntities) {
      longIds.add(fetchedEntity.getId());
    }
    Collection<String> qrys = Lists.newArrayList();
    Joiner joiner = Joiner.on(" OR ");
    for (Long id : longIds) {
      // The field name is prefixed with a colon to form a field:value clause for each parent id.
      qrys.add(SchemaField.FIRST_CLASS_PARENT_ID.getFieldName() + ":" + id);
    }
    // OR order does not matter, so the unordered HashSet iteration is enough.
    return joiner.join(qrys);
  }

  // Mocks two databases, four tables and three views, runs one full extraction, and then compares
  // every database, table, view, column and relation in the store with hive/bulkExtraction.json,
  // first by count and then by identity. The extractor gets EntityFilters built from a null
  // string. Which of the objects named "filtered" end up stored is defined by what the fixture
  // records.
  @Test
  @SuppressWarnings("unchecked")
  public void testBulkExtraction() throws Exception {

    // Create test data
    Map<String, String> parameters = ImmutableMap.of("last_modified_time", "1",
        "last_modified_by", "root", "transient_lastDdlTime", new Long(
            System.currentTimeMillis()).toString(), "paramKey", "paramValue");
    // Carries only transient_lastDdlTime set to the current time. The parameters map above also
    // adds last_modified_time, last_modified_by and paramKey, and only the two *WithParameters
    // objects use it.
    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", new Long(System.currentTimeMillis())
            .toString());
    // Collects one HColWrapper for every column of every table and view, including the partition
    // key col3. The whole list goes to mockColumns in one call after all tables are mocked.
    List<HColWrapper> columnsToMocks = Lists.newArrayList();

    // Create database: default
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase("default",
        "default database", "hdfs://test:8020/user/test").build();

    // Create database: filteredDb which will be filtered
    Database filteredDb = HiveExtractorMockDataHelper.mockDatabase("filteredDb",
        "filtered database", "hdfs://test:8020/user/test").setParameters(
        ImmutableList.of("param2"), ImmutableList.of("paramValue2")).build();

    // Mock databases
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb,
        filteredDb), metastore);

    // Create table: default.testTable
    Table testTable = HiveExtractorMockDataHelper.mockTable("testTable",
        "default", "test").setPartitionKeys(
            Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    // Each column identity comes from dummyHiveIdGenerator over source identity, database, table
    // and column. Each id is drawn from sequenceGenerator, so the ids rise in build order across
    // all tables.
    columnsToMocks.addAll(ImmutableList.of(ColBuilder
        .builder()
        .setDbName("default")
        .setTableName("testTable")
        .setName("col3")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "testTable", "col3"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("default").setTableName("testTable").setName("testCol1")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "testTable", "testCol1"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("default").setTableName("testTable").setName("testCol2")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "testTable", "testCol2"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build()));

    // Create table: default.testTableWithParameters
    Table testTableWithParameters = HiveExtractorMockDataHelper.mockTable(
        "testTableWithParameters", "default", "test").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(parameters).build();
    // Columns for testTableWithParameters: the partition key col3 and the two data columns.
    columnsToMocks
        .addAll(ImmutableList
            .of(
                ColBuilder
                    .builder()
                    .setDbName("default")
                    .setTableName("testTableWithParameters")
                    .setName("col3")
                    .setIdentity(
                        dummyHiveIdGenerator.generateColumnIdentity(
                            source.getIdentity(), "default",
                            "testTableWithParameters", "col3"))
                    .setResourceId(source.getId()).build(),
                ColBuilder
                    .builder()
                    .setDbName("default")
                    .setTableName("testTableWithParameters")
                    .setName("testCol1")
                    .setIdentity(
                        dummyHiveIdGenerator.generateColumnIdentity(
                            source.getIdentity(), "default",
                            "testTableWithParameters", "testCol1"))
                    .setId(sequenceGenerator.getNextElementId())
                    .setResourceId(source.getId()).build(),
                ColBuilder
                    .builder()
                    .setDbName("default")
                    .setTableName("testTableWithParameters")
                    .setName("testCol2")
                    .setIdentity(
                        dummyHiveIdGenerator.generateColumnIdentity(
                            source.getIdentity(), "default",
                            "testTableWithParameters", "testCol2"))
                    .setId(sequenceGenerator.getNextElementId())
                    .setResourceId(source.getId()).build()));

    // Create table: default.filteredTable which will be filtered
    Table filteredTable = HiveExtractorMockDataHelper.mockTable(
        "filteredTable", "default", "filtered").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    // filteredTable's columns. Its data columns are named filteredCol1 and filteredCol2, which is
    // what filteredView's query selects.
    columnsToMocks.addAll(ImmutableList.of(ColBuilder
        .builder()
        .setDbName("default")
        .setTableName("filteredTable")
        .setName("col3")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "filteredTable", "col3"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("default").setTableName("filteredTable")
        .setName("filteredCol1")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "filteredTable", "filteredCol1"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("default").setTableName("filteredTable")
        .setName("filteredCol2")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "filteredTable", "filteredCol2"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build()));

    // Create view: default.testView
    Table testView = HiveExtractorMockDataHelper.mockView("testView", "default",
        "view", "Select testCol1, testCol2 from testTable where testCol1=1234")
        .setParameters(paramsWithLastDDLTime).build();
    // The mocked views get no partition keys, so each view contributes only its two view columns.
    columnsToMocks.addAll(ImmutableList.of(ColBuilder.builder()
        .setDbName("default").setTableName("testView").setName("viewCol1")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "testView", "viewCol1"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("default").setTableName("testView").setName("viewCol2")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "testView", "viewCol2"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build()));

    // Create view: default.testViewWithParameters
    Table testViewWithParameters = HiveExtractorMockDataHelper
        .mockView("testViewWithParameters", "default", "view",
            "Select testCol1, testCol2 from testTable where testCol1=1234")
        .setParameters(parameters).build();
    // Same two view column names as testView, but under testViewWithParameters, so the identities
    // differ.
    columnsToMocks
        .addAll(ImmutableList
            .of(
                ColBuilder
                    .builder()
                    .setDbName("default")
                    .setTableName("testViewWithParameters")
                    .setName("viewCol1")
                    .setIdentity(
                        dummyHiveIdGenerator.generateColumnIdentity(
                            source.getIdentity(), "default",
                            "testViewWithParameters", "viewCol1"))
                    .setId(sequenceGenerator.getNextElementId())
                    .setResourceId(source.getId()).build(),
                ColBuilder
                    .builder()
                    .setDbName("default")
                    .setTableName("testViewWithParameters")
                    .setName("viewCol2")
                    .setIdentity(
                        dummyHiveIdGenerator.generateColumnIdentity(
                            source.getIdentity(), "default",
                            "testViewWithParameters", "viewCol2"))
                    .setId(sequenceGenerator.getNextElementId())
                    .setResourceId(source.getId()).build()));

    // Create view: default.filteredView which will be filtered
    Table filteredView = HiveExtractorMockDataHelper.mockView("filteredView",
        "default", "filteredView",
        "Select filteredCol1, filteredCol2 from filteredTable").setParameters(
        paramsWithLastDDLTime).build();
    // Columns of filteredView, named after the filteredTable columns that it reads.
    columnsToMocks.addAll(ImmutableList.of(ColBuilder.builder()
        .setDbName("default").setTableName("filteredView")
        .setName("filteredViewCol1")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "filteredView", "filteredViewCol1"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("default").setTableName("filteredView")
        .setName("filteredViewCol2")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "default", "filteredView", "filteredViewCol2"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build()));

    // Create filteredDb.filteredByDbTable which will be filtered
    Table filteredByDbTable = HiveExtractorMockDataHelper.mockTable(
        "filteredByDbTable", "filteredDb", "fTable").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    // This table lives in filteredDb, so its column identities use that database name instead of
    // default.
    columnsToMocks.addAll(ImmutableList.of(ColBuilder
        .builder()
        .setDbName("filteredDb")
        .setTableName("filteredByDbTable")
        .setName("col3")
        .setIdentity(
            dummyHiveIdGenerator
                .generateColumnIdentity(source.getIdentity(), "filteredDb",
                    "filteredByDbTable", "col3"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("filteredDb").setTableName("filteredByDbTable")
        .setName("fTableCol1")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "filteredDb", "filteredByDbTable", "fTableCol1"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build(), ColBuilder.builder()
        .setDbName("filteredDb").setTableName("filteredByDbTable")
        .setName("fTableCol2")
        .setIdentity(
            dummyHiveIdGenerator.generateColumnIdentity(source.getIdentity(),
                "filteredDb", "filteredByDbTable", "fTableCol2"))
        .setId(sequenceGenerator.getNextElementId())
        .setResourceId(source.getId()).build()));

    // Mock tables/views
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable,
        testTableWithParameters, filteredTable, testView,
        testViewWithParameters, filteredView, filteredByDbTable), metastore);

    // Registers the collected columns in one call, with spyDao, em and source. Only columns
    // already in the list at this point are passed, so it comes after every addAll and before
    // extractor.run.
    HiveExtractorMockDataHelper.mockColumns(columnsToMocks, dummyHiveIdGenerator, spyDao, em, source);

    // Run the extractor
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, dummyHiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters()));
    // Single full run. The extractor reads databases, tables and views from the mocked metastore
    // and writes the entities and relations that the queries below read.
    extractor.run(metastore, dao);

    // Check databases
    Collection<? extends Entity> allDatabases = em.query("type:database", 0L,
        Integer.MAX_VALUE);
    // Expected results from a fixture. Every count and identity check below is made against it.
    HiveTestData htd = VerificationUtils.readJson("hive/bulkExtraction.json",
        HiveTestData.class);
    // The count is checked first, so a wrong number of databases fails before the per-element
    // identity comparison runs.
    Assert.assertEquals(htd.databases.size(), allDatabases.size());
    Assert.assertTrue(VerificationUtils.compareElementsWithIdentity(
        allDatabases, htd.databases));

    // Check tables
    Collection<? extends Entity> allTables = em.query("type:table", 0L,
        Integer.MAX_VALUE);
    // Tables are queried by type, so this count covers every stored table, whichever database it
    // belongs to.
    Assert.assertEquals(htd.tables.size(), allTables.size());
    Assert
        .assertTrue(VerificationUtils.compareElementsWithIdentity(allTables,
            htd.tables));

    // Check views
    Collection<? extends Entity> allViews = em.query("type:view", 0L,
        Integer.MAX_VALUE);
    Assert.assertEquals(htd.views.size(), allViews.size());
    Assert
        .assertTrue(VerificationUtils.compareElementsWithIdentity(allViews,
            htd.views));

    // Check columns
    String columnsQuery = createFetchColsQuery(htd);
    // Columns are fetched through their parent ids instead of by type, so the count only covers
    // columns of the fixture's tables and views.
    Collection<? extends Entity> allColumns = em.query(columnsQuery, 0L,
        Integer.MAX_VALUE);
    // With an empty parent query string, this count depends on how em.query treats an empty query.
    Assert.assertEquals(htd.columns.size(), allColumns.size());
    Assert.assertTrue(VerificationUtils.compareElementsWithIdentity(
        allColumns, htd.columns));

    // Check relationships
    Collection<? extends Entity> allEntities = em.query("*:*", 0L,
        Integer.MAX_VALUE);
    // All relations are read with a match-all query and compared as a whole set.
    Collection<? extends Relation> allRelations = rm.query("*:*", 0L,
        Integer.MAX_VALUE);
    Assert.assertEquals(htd.relations.size(), allRelations.size());
    // The full entity collection is passed along with the relations to compareRelations.
    Assert.assertTrue(VerificationUtils.compareRelations(allEntities, allRelations, htd.relations));
  }

  // One extractor instance runs three times over a single table whose parameter map changes
  // between runs. After each run the stored table is compared with the next fixture entry: index 0
  // for lastDdlTime 1000, index 1 for 2000 plus paramKey1, and index 2 for 3000 plus the
  // last_modified keys and paramKey2.
  @Test
  public void testTableParametersIncrementalExtraction() throws Exception {
    // Create test data
    HiveTestData htd = VerificationUtils.readJson(
        "hive/incrementalExtraction.json", HiveTestData.class);

    // Create the extractor
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, dummyHiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters()));

    // Create database: default
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase("default",
        "default database", "hdfs://test:8020/user/test").build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);

    // Create table with last ddl time property 1000
    Table table1 = HiveExtractorMockDataHelper.mockTable("table1", "default",
        "test").setParameters(ImmutableList.of("transient_lastDdlTime"),
        ImmutableList.of("1000")).build();

    // Mock table
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(table1), metastore);

    // Run the extractor
    extractor.run(metastore, dao);
    // Only table1 is mocked, so the single TABLE result is what toArray()[0] picks on the next
    // line.
    Collection<? extends Entity> e = em.query("type:TABLE", 0L,
        Integer.MAX_VALUE);
    HTable hTable = (HTable) e.toArray()[0];

    // Compared by identity against the first fixture table, which is the state after lastDdlTime
    // 1000.
    Assert.assertTrue(VerificationUtils.compareElementsWithIdentity(
        ImmutableList.of(hTable),
        ImmutableList.of((HiveTable) htd.tables.toArray()[0])));

    // Modify table with last ddl time property 2000
    Map<String, String> tableParams = table1.getParameters();
    // The map is changed in place with no new stubbing. Clearing it first means the second run
    // sees only transient_lastDdlTime 2000 and paramKey1, with no trace of the earlier values.
    tableParams.clear();
    tableParams.put("transient_lastDdlTime", "2000");
    // A new key together with the higher lastDdlTime gives the second run a change to pick up.
    tableParams.put("paramKey1", "paramValue1");

    // Run the extractor and check for modifications
    extractor.run(metastore, dao);
    e = em.query("type:TABLE", 0L, Integer.MAX_VALUE);
    hTable = (HTable) e.toArray()[0];
    // The second fixture entry holds the expected state after the 2000 change.
    Assert.assertTrue(VerificationUtils.compareElementsWithIdentity(
        ImmutableList.of(hTable),
        ImmutableList.of((HiveTable) htd.tables.toArray()[1])));

    // Third state: paramKey1 is removed, and last_modified_time, last_modified_by and paramKey2
    // are added next to transient_lastDdlTime 3000.
    tableParams.clear();
    tableParams.put(
        "last_modified_time", "1000000000");
    tableParams.put("paramKey2", "paramValue2");
    tableParams.put(
        "transient_lastDdlTime", "3000");
    tableParams.put("last_modified_by", "root");

    // Run the extractor and check for modifications
    extractor.run(metastore, dao);
    e = em.query("type:TABLE", 0L, Integer.MAX_VALUE);
    hTable = (HTable) e.toArray()[0];
    // The third fixture entry is expected after this run.
    Assert.assertTrue(VerificationUtils.compareElementsWithIdentity(
        ImmutableList.of(hTable),
        ImmutableList.of((HiveTable) htd.tables.toArray()[2])));
  }

  // Uses the real HiveIdGenerator. The first run stores table1. The second run mocks only a view
  // that reuses the name table1, plus a new table2, both with lastDdlTime 2000. The assertions
  // then expect no table named table1, exactly one view, one deleted entity each for testCol1 and
  // testCol2, and one live entity each for viewCol1 and viewCol2.
  @Test
  public void testTableExtractionIncrementalExtraction() throws Exception {
    // Create the extractor
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters()));

    // Create database: default
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase("default",
        "default database", "hdfs://test:8020/user/test").build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);

    // Create table with last ddl time property 1000
    Table table1 = HiveExtractorMockDataHelper.mockTable("table1", "default",
        "test").setParameters(ImmutableList.of("transient_lastDdlTime"),
        ImmutableList.of("1000")).build();

    // Mock table
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(table1), metastore);

    // Run the extractor
    extractor.run(metastore, dao);
    Collection<? extends Entity> collection = em.query("type:TABLE", 0L,
        Integer.MAX_VALUE);
    // Exactly one table after the first run.
    Assert.assertEquals(1L, collection.size());

    // Hive table dropped - replaced by a view with the same name
    // Note view ddl > table ddl
    Table view = HiveExtractorMockDataHelper
        .mockView("table1", "default", "view",
            "Select testCol1, testCol2 from table2 where testCol1=1234")
        .setParameters(ImmutableList.of("transient_lastDdlTime"),
            ImmutableList.of("2000")).build();
    // table2 is the table that the replacing view's query reads from.
    Table table2 = HiveExtractorMockDataHelper.mockTable("table2", "default",
        "test").setParameters(ImmutableList.of("transient_lastDdlTime"),
        ImmutableList.of("2000")).build();

    // Mock table and view
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(view, table2),
        metastore);

    // Run the extractor again to check exclusion for table1 and inclusion
    // for table2 and view
    extractor.run(metastore, dao);
    // Filtering on originalName keeps table2 from counting against the expected zero.
    collection = em.query("type:TABLE AND originalName:table1", 0L,
        Integer.MAX_VALUE);
    Assert.assertEquals(0L, collection.size());
    // Only one view was mocked, so exactly one view entity is expected.
    collection = em.query("type:VIEW", 0L, Integer.MAX_VALUE);
    Assert.assertEquals(1L, collection.size());

    // Entities corresponding to the dropped table columns should be deleted in
    // the search index
    collection = em.query("originalName:testCol1 AND deleted:true", 0L, Integer.MAX_VALUE);
    // The test declares no columns itself. The assertion expects exactly one entity named testCol1
    // flagged deleted once table1 has been replaced.
    Assert.assertEquals(1L, collection.size());
    collection = em.query("originalName:testCol2 AND deleted:true", 0L, Integer.MAX_VALUE);
    Assert.assertEquals(1L, collection.size());
    // Entities corresponding to the replacement view columns should also be
    // present in the search index with deleted : false
    collection = em.query("originalName:viewCol1 AND deleted:false", 0L, Integer.MAX_VALUE);
    // Each view column is expected exactly once, with deleted set to false.
    Assert.assertEquals(1L, collection.size());
    collection = em.query("originalName:viewCol2 AND deleted:false", 0L, Integer.MAX_VALUE);
    Assert.assertEquals(1L, collection.size());
  }

  /* Asserts that the Entity's properties are preserved with full/bulk upload
   * to Navigator. */
  @Test
  public void testHiveDatabasePreregistration() throws IOException, Exception {
    // A GenericEntity carrying the identity of database mydatabase is stored first, with id 1, two
    // tags, a name and a description. After extraction finds that database in the metastore, the
    // entity under that identity must still have the same id, tags, name, description, properties
    // and source id.
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters()));
    GenericEntity entity = new GenericEntity();
    entity.setSourceId(source.getId());
    // The identity comes from the same hiveIdGenerator instance that is given to the extractor
    // context.
    entity.setIdentity(hiveIdGenerator.generateDbIdentity(source, "mydatabase"));
    entity.setTags(Sets.newHashSet("TAG_1", "TAG_2"));
    entity.setName("Generic Entity");
    entity.setDescription("This is a Generic Entity");
    // A fixed id of 1, so the assertion below can check that the stored entity still has it after
    // the run.
    entity.setId(1L);
    em.persist(entity, false);
    // Committed before the run, so the entity is already in the store when the extractor runs.
    em.commit();

    // metastore mock setup - provisions a database with the same identity as
    // the modified Entity above
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase("mydatabase",
        "my mock database", "hdfs://test:8020/user/test").build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    // Run the extractor
    extractor.run(metastore, dao);

    // Looked up by identity. The id assertion below separately checks that the id is still 1.
    Optional<Entity> hDatabase = em.findById(entity.getIdentity());
    Assert.assertTrue(hDatabase.isPresent());
    Assert.assertNotNull(hDatabase.get());
    Entity hDb = hDatabase.get();
    Set<String> tags = hDb.getTags();
    Assert.assertTrue(tags.contains("TAG_1"));
    Assert.assertTrue(tags.contains("TAG_2"));
    Assert.assertEquals(entity.getId(), hDb.getId());
    Assert.assertEquals(entity.getIdentity(), hDb.getIdentity());
    Assert.assertEquals(entity.getName(), hDb.getName());
    Assert.assertEquals(entity.getDescription(), hDb.getDescription());
    Assert.assertEquals(entity.getProperties(), hDb.getProperties());
    // entity is the local object and was not re-read, so these checks compare the values from
    // before the run with the stored ones.
    Assert.assertNotNull(entity.getSourceId());
    Assert.assertNotNull(hDb.getSourceId());
    Assert.assertEquals(entity.getSourceId(), hDb.getSourceId());

  }

  /* Asserts that the Entity's properties are preserved with full/bulk upload
  * to Navigator. */
  @Test
  public void testHiveTablePreregistration() throws IOException, Exception {
    // The same preregistration check for a table. The identity comes from generateTableIdentity
    // over the source identity string, database hive_database and table hive_table, whereas the
    // database test passes the Source object itself. The database is mocked as well, so the
    // metastore offers the table under it.
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters()));
    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", new Long(System.currentTimeMillis())
            .toString());
    GenericEntity entity = new GenericEntity();
    entity.setSourceId(source.getId());
    entity.setIdentity(hiveIdGenerator.generateTableIdentity(source.getIdentity(),
        "hive_database", "hive_table"));
    entity.setTags(Sets.newHashSet("hive_table", "hive_table2"));
    entity.setName("Generic Entity");
    entity.setDescription("This is a Generic Entity");
    entity.setId(1L);
    em.persist(entity, false);
    // Committed before the metastore mocks are set up and before the run.
    em.commit();
    // metastore mock setup - provisions the database of the table modified
    // above
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase(
        "hive_database", "my mock database", "hdfs://test:8020/user/test")
        .build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    // metastore mock setup - provisions a table with the same identity as the
    // modified entity above
    Table testTable = HiveExtractorMockDataHelper.mockTable("hive_table",
        "hive_database", "test").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable),
        metastore);

    // Run the extractor
    extractor.run(metastore, dao);
    // Inside this method, HTable is a local Optional that shadows the imported model class of the
    // same name. The lines below use the local variable.
    Optional<Entity> HTable = em.findById(entity.getIdentity());
    Assert.assertTrue(HTable.isPresent());

    Assert.assertNotNull(HTable.get());
    Entity hTable = HTable.get();
    Set<String> tags = hTable.getTags();
    // The two tags set on the preregistered entity are expected to still be present after the run.
    Assert.assertTrue(tags.contains("hive_table"));
    Assert.assertTrue(tags.contains("hive_table2"));
    Assert.assertEquals(entity.getId(), hTable.getId());
    Assert.assertEquals(entity.getIdentity(), hTable.getIdentity());
    Assert.assertEquals(entity.getName(), hTable.getName());
    Assert.assertEquals(entity.getDescription(), hTable.getDescription());
    Assert.assertNotNull(entity.getSourceId());
    Assert.assertNotNull(hTable.getSourceId());
    Assert.assertEquals(entity.getSourceId(), hTable.getSourceId());

  }

  /* Asserts that the Entity's properties are preserved with full/bulk upload
   * to Navigator.
   * */
  @Test
  public void testHiveColumnPreregistration() throws IOException, Exception {
    // Repeats the table preregistration with one extra column wrapper registered through
    // mockColumns before the run. The assertions are on the preregistered table entity, as in the
    // table test.
    HiveExtractor extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters()));
    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", new Long(System.currentTimeMillis())
            .toString());
    GenericEntity entity = new GenericEntity();
    entity.setSourceId(source.getId());
    entity.setIdentity(hiveIdGenerator.generateTableIdentity(source.getIdentity(),
        "hive_database", "hive_table"));
    entity.setTags(Sets.newHashSet("hive_table", "hive_table2"));
    entity.setName("Generic Entity");
    entity.setDescription("This is a Generic Entity");
    entity.setId(1L);
    em.persist(entity, false);
    // Committed before the columns are mocked and before the run.
    em.commit();
    // metastore mock setup - provisions the database of the table modified
    // above
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase(
        "hive_database", "my mock database", "hdfs://test:8020/user/test")
        .build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    // metastore mock setup - provisions a table with the same identity as the
    // modified entity above
    Table testTable = HiveExtractorMockDataHelper.mockTable("hive_table",
        "hive_database", "test").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable),
        metastore);
    List<HColWrapper> columnsToMocks = Lists.newArrayList();
    // One col3 wrapper, with its identity built by dummyHiveIdGenerator for hive_database,
    // hive_table and col3. That is the same generator mockColumns receives.
    columnsToMocks
        .addAll(ImmutableList
            .of(ColBuilder
                .builder()
                .setDbName("default")
                .setTableName("testTable")
                .setName("col3")
                .setIdentity(
                    dummyHiveIdGenerator.generateColumnIdentity(
                        source.getIdentity(), "hive_database", "hive_table", "col3"))
                .setId(sequenceGenerator.getNextElementId())
                .setResourceId(source.getId()).build()));

    // Columns are registered only after the table mocks exist.
    HiveExtractorMockDataHelper.mockColumns(columnsToMocks, dummyHiveIdGenerator, spyDao, em, source);

    // Run the extractor
    extractor.run(metastore, dao);
    Optional<Entity> HTable = em.findById(entity.getIdentity());
    Assert.assertTrue(HTable.isPresent());

    Assert.assertNotNull(HTable.get());
    Entity hTable = HTable.get();
    Set<String> tags = hTable.getTags();
    Assert.assertTrue(tags.contains("hive_table"));
    Assert.assertTrue(tags.contains("hive_table2"));
    Assert.assertEquals(entity.getId(), hTable.getId());
    Assert.assertEquals(entity.getIdentity(), hTable.getIdentity());
    Assert.assertEquals(entity.getName(), hTable.getName());
    Assert.assertEquals(entity.getDescription(), hTable.getDescription());
    Assert.assertNotNull(entity.getSourceId());
    Assert.assertNotNull(hTable.getSourceId());
    Assert.assertEquals(entity.getSourceId(), hTable.getSourceId());

  }

  // The extractor is a spy so that createHPartition calls can be counted. The first run happens
  // before any partition is stubbed. After one partition is mocked, the second run must save a
  // hash for its identity and the third run must leave an equal hash. createHPartition must be
  // called exactly once across all three runs.
  @Test
  public void testPartitionExtractionFromExtractorState() throws IOException, Exception {
    // Mockito.spy copies the extractor. loadState, run and verify are all called on the spy, so
    // the counted calls and the loaded state belong to the same object.
    HiveExtractor extractor = Mockito.spy(new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters())));

    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", new Long(System.currentTimeMillis())
            .toString());
    // metastore mock setup - provisions a database
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase(
        "hive_database", "my mock database", "hdfs://test:8020/user/test")
        .build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    // metastore mock setup - provisions a partitioned table
    Table testTable = HiveExtractorMockDataHelper.mockTable("hive_table",
        "hive_database", "test").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable),
        metastore);

    // This run precedes mockPartitions, so no entry for the partition exists in the saved state
    // yet, as asserted below.
    extractor.run(metastore, dao);

    // Partition values. Joined with ";" they form the name "Part1;Part2" that is used for the
    // partition identity.
    List<String> values = ImmutableList.of("Part1", "Part2");
    String dbName = "hive_database";
    String tableName = "hive_table";
    // creationTime 0 and lastAccessTime 1 stay fixed, so the second and third runs see identical
    // partition data.
    int creationTime = 0;
    int lastAccessTime = 1;
    StorageDescriptor sd = new StorageDescriptor();
    sd.setLocation("/user/hive");
    Map<String, String> parameters = ImmutableMap.of("key1", "value1",
        "key2", "value2");

    // The partition uses testTable's storage descriptor and the two-entry parameter map.
    Partition p = HiveExtractorMockDataHelper.mockPartition(values, dbName,
        tableName, creationTime, lastAccessTime, testTable.getSd(), parameters)
        .build();

    HiveExtractorMockDataHelper.mockPartitions(p, metastore);
    // State is read back through the extractor, from the stateStore shared by all its runs.
    HiveExtractorState extractorState = extractor
        .loadState(HiveExtractorState.class);
    String name = Joiner.on(";").join(values);
    HiveIdGenerator gen = new HiveIdGenerator();
    // The state's entity map is looked up under this identity, built from source, database, table
    // and the joined name.
    String partitionIdentity = gen.generatePartitionIdentity(source, dbName, tableName, name);
    // No entry yet, because the partition was stubbed after the only run so far.
    Assert.assertNull(extractorState.getEntities().get(partitionIdentity));
    extractor.run(metastore, dao);

    // Reloaded after the second run, which is the first one that can see the partition.
    extractorState = extractor.loadState(HiveExtractorState.class);
    Assert
        .assertNotNull(extractorState.getEntities().get(partitionIdentity));
    // Hash saved by the first run that saw the partition.
    byte[] hash1 = extractorState.getEntities().get(partitionIdentity).hash;
    // Third run over exactly the same metastore data.
    extractor.run(metastore, dao);

    extractorState = extractor.loadState(HiveExtractorState.class);
    Assert
        .assertNotNull(extractorState.getEntities().get(partitionIdentity));
    byte[] hash2 = extractorState.getEntities().get(partitionIdentity).hash;
    // Unchanged partition data must give the same hash. Arrays.equals compares the contents, since
    // byte arrays only compare by reference with equals.
    Assert.assertTrue(Arrays.equals(hash1, hash2));
    // times(1) counts all three runs. The third run, whose partition is unchanged, is expected not
    // to build the partition again.
    Mockito.verify(extractor, Mockito.times(1)).createHPartition(
        partitionCaptor.capture(), tableCaptor.capture(),
        databaseCaptor.capture());
  }

  // Same setup as the state test, but lastAccessTime changes from 1 to 2 between the second and
  // third runs. The hash must then differ, and createHPartition must be called twice.
  @Test
  public void testPartitionExtractionFromSolr() throws IOException, Exception {
    HiveExtractor extractor = Mockito.spy(new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters())));

    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", new Long(System.currentTimeMillis())
            .toString());
    // metastore mock setup - provisions a database
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase(
        "hive_database", "my mock database", "hdfs://test:8020/user/test")
        .build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    // metastore mock setup - provisions a partitioned table
    Table testTable = HiveExtractorMockDataHelper.mockTable("hive_table",
        "hive_database", "test").setPartitionKeys(
        Lists.newArrayList(new FieldSchema("col3", "int", null)))
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable),
        metastore);

    // The first run sees only the database and the partitioned table.
    extractor.run(metastore, dao);

    List<String> values = ImmutableList.of("Part1", "Part2");
    String dbName = "hive_database";
    String tableName = "hive_table";
    int creationTime = 0;
    int lastAccessTime = 1;
    StorageDescriptor sd = new StorageDescriptor();
    sd.setLocation("/user/hive");
    Map<String, String> parameters = ImmutableMap.of("key1", "value1",
        "key2", "value2");

    Partition p = HiveExtractorMockDataHelper.mockPartition(values, dbName,
        tableName, creationTime, lastAccessTime, testTable.getSd(), parameters)
        .build();

    HiveExtractorMockDataHelper.mockPartitions(p, metastore);
    HiveExtractorState extractorState = extractor
        .loadState(HiveExtractorState.class);
    String name = Joiner.on(";").join(values);
    HiveIdGenerator gen = new HiveIdGenerator();
    String partitionIdentity = gen.generatePartitionIdentity(source, dbName, tableName, name);
    // Absent before any run has seen the partition.
    Assert.assertNull(extractorState.getEntities().get(partitionIdentity));
    extractor.run(metastore, dao);

    extractorState = extractor.loadState(HiveExtractorState.class);
    Assert
        .assertNotNull(extractorState.getEntities().get(partitionIdentity));
    byte[] hash1 = extractorState.getEntities().get(partitionIdentity).hash;

    // Changes the mocked Partition object and registers it with the metastore mock again before
    // the third run.
    p.setLastAccessTime(2);
    HiveExtractorMockDataHelper.mockPartitions(p, metastore);
    extractor.run(metastore, dao);

    extractorState = extractor.loadState(HiveExtractorState.class);
    // No null check here, because the second run already saved an entry under this identity.
    byte[] hash2 = extractorState.getEntities().get(partitionIdentity).hash;

    // A change in lastAccessTime alone is enough to change the saved hash.
    Assert.assertFalse(Arrays.equals(hash1, hash2));
    // Two calls: one when the partition is first seen, and one when it has changed. The first run
    // had no partition to build.
    Mockito.verify(extractor, Mockito.times(2)).createHPartition(
        partitionCaptor.capture(), tableCaptor.capture(),
        databaseCaptor.capture());
  }

  // Three runs. The first stores hive_table and the view hive_table_dropped_view, and the view is
  // then tagged in the store. The second run omits the view, and every view must come back
  // deleted. The third run mocks a table with the view's name; two tables are expected, and the
  // new table must carry the view's tags.
  @Test
  public void testDropViewCreateTableWithSameName() throws IOException, Exception {
    // The same set object is used for tagging and for the equality check at the end.
    Set<String> tags = Sets.newHashSet("TAG_1", "TAG_2");
    HiveExtractor extractor = Mockito.spy(new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters())));

    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", Long.toString(System.currentTimeMillis()));
    // metastore mock setup - provisions a database
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase(
        "hive_database", "my mock database", "hdfs://test:8020/user/test")
        .build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    Table testTable = HiveExtractorMockDataHelper.mockTable("hive_table",
        "hive_database", "test").setParameters(paramsWithLastDDLTime).build();
    Table testView = HiveExtractorMockDataHelper
        .mockView("hive_table_dropped_view", "hive_database", "test",
            "Select col1 from hive_table")
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable, testView),
        metastore);
    extractor.run(metastore, dao);
    Collection<? extends Entity> allViews = em.query("type:view", 0L,
        Integer.MAX_VALUE);
    // Only one view was mocked, so the first result is hive_table_dropped_view.
    Entity view = Iterables.get(allViews, 0);
    // Tags are set and persisted directly in the store, and committed before the next run, so the
    // extractor starts from the tagged entity.
    view.setTags(tags);
    em.persist(view, true);
    em.commit();
    // Stubbing again with only testTable removes the view from the metastore for the second run.
    HiveExtractorMockDataHelper
        .mockTables(ImmutableList.of(testTable), metastore);
    extractor.run(metastore, dao);
    Collection<? extends Entity> allViews1 = em.query("type:view", 0L,
        Integer.MAX_VALUE);
    // Every view returned must be deleted. If the query returns nothing, the loop checks nothing.
    for (Entity view1 : allViews1) {
      Assert.assertTrue(view1.isDeleted());
    }
    // Same database and name as the dropped view, but built as a table.
    Table testTable2 = HiveExtractorMockDataHelper
        .mockTable("hive_table_dropped_view", "hive_database", "test")
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(
        ImmutableList.of(testTable, testTable2), metastore);
    extractor.run(metastore, dao);
    Collection<? extends Entity> allTables = em.query("type:table", 0L,
        Integer.MAX_VALUE);
    // hive_table plus the new hive_table_dropped_view table.
    Assert.assertEquals(allTables.size(), 2L);
    Collection<? extends Entity> hiveTable = em.query(
        "originalName:hive_table_dropped_view", 0L, Integer.MAX_VALUE);
    // The first hit for that name is expected to carry TAG_1 and TAG_2, which were set on the view
    // two runs earlier.
    Assert.assertEquals(tags, Iterables.get(hiveTable, 0).getTags());
  }

  // The same sequence for a dropped and recreated table. hive_table_to_drop is tagged, removed so
  // that it is marked deleted, then mocked again, and the recreated table must carry the tags set
  // before the drop. dummyTable is present in every run, so the database always has at least one
  // table.
  @Test
  public void testDropTableCreateTableWithSameName() throws IOException, Exception {
    Set<String> tags = Sets.newHashSet("TAG_1", "TAG_2");
    HiveExtractor extractor = Mockito.spy(new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource, null,
        emf, rmf, navOptions, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId,
        new NavSchedulerState(), new HiveCounters())));

    Map<String, String> paramsWithLastDDLTime = ImmutableMap.of(
        "transient_lastDdlTime", Long.toString(System.currentTimeMillis()));
    // metastore mock setup - provisions a database
    Database defaultDb = HiveExtractorMockDataHelper.mockDatabase(
        "hive_database", "my mock database", "hdfs://test:8020/user/test")
        .build();

    // Mock database
    HiveExtractorMockDataHelper.mockDatabases(ImmutableList.of(defaultDb),
        metastore);
    Table dummyTable = HiveExtractorMockDataHelper.mockTable("hive_table",
        "hive_database", "test").setParameters(paramsWithLastDDLTime).build();
    Table testTable = HiveExtractorMockDataHelper
        .mockTable("hive_table_to_drop", "hive_database", "test")
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(testTable, dummyTable),
        metastore);
    // The first run stores both tables.
    extractor.run(metastore, dao);
    Collection<? extends Entity> allTables = em.query("type:table", 0L, Integer.MAX_VALUE);
    for (Entity targetTable : allTables) {
      // Only the entity named hive_table_to_drop is tagged. Each match is persisted and committed
      // before the loop moves on.
      if (targetTable.getOriginalName().equals("hive_table_to_drop")) {
        targetTable.setTags(tags);
        em.persist(targetTable, true);
        em.commit();

      }
    }
    // For the second run only dummyTable remains in the metastore.
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(dummyTable), metastore);
    extractor.run(metastore, dao);
    Collection<? extends Entity> tablesWithName = em.query("type:table", 0L, Integer.MAX_VALUE);
    // Only the removed table's entities are checked. hive_table stays live.
    for (Entity targetTable : tablesWithName) {
      if (targetTable.getOriginalName().equals("hive_table_to_drop")) {
        Assert.assertTrue(targetTable.isDeleted());
      }
    }
    // A new Table object with the dropped table's database and name.
    Table testTable2 = HiveExtractorMockDataHelper
        .mockTable("hive_table_to_drop", "hive_database", "test")
        .setParameters(paramsWithLastDDLTime).build();
    HiveExtractorMockDataHelper.mockTables(ImmutableList.of(dummyTable, testTable2),
        metastore);
    // The third run sees both tables again.
    extractor.run(metastore, dao);
    Collection<? extends Entity> allTables3 = em.query("type:table", 0L, Integer.MAX_VALUE);
    // Two tables, not three. The recreated table must not add a third table entity next to the
    // deleted one.
    Assert.assertEquals(allTables3.size(), 2L);
    Collection<? extends Entity> hiveTable = em.query(
        "originalName:hive_table_to_drop", 0L, Integer.MAX_VALUE);
    // The first hit for the name is expected to carry the tags that were set before the table was
    // dropped.
    Assert.assertEquals(tags, Iterables.get(hiveTable, 0).getTags());
  }
}
