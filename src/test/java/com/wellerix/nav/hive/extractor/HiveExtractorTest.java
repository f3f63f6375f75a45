/*
 * Runs the Hive metadata extractor against a mocked metastore and mocked persistence objects, then
 * checks what reached the save and persist calls. setUp stubs two databases. The default database
 * holds two plain tables, two plain views, one table and one view that the filters drop. The
 * second database holds a single table and is dropped whole by the filters. Each test calls
 * extractDatabases, which builds a fresh HiveExtractor and runs it once, then verifies call counts
 * and captured arguments. The int fields are derived from the stubbed name lists, and captured
 * lists follow the metastore listing order, so tests index into them with sums of those counts.
 */
package com.wellerix.nav.hive.extractor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyCollectionOf;
import static org.mockito.Matchers.anyListOf;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.core.model.relations.ControlFlowRelation;
import com.wellerix.nav.core.model.relations.DataFlowRelation;
import com.wellerix.nav.core.model.relations.LogicalPhysicalRelation;
import com.wellerix.nav.core.model.relations.ParentChildRelation;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.HView;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.wellerix.nav.server.NavOptions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.thrift.TException;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

/**
 * This test case verifies the HiveExtractor by mocking out the Hive metastore
 * call and the DAO save method. This test case doesn't depend on the metadata
 * being persisted in the database.
 */
public class HiveExtractorTest extends HiveExtractorTestBase {
  //// METADATA INFO FOR HIVE DATA ////
  private int numDatabases;
  /**
   * Number of databases a filtered run must skip; setUp sets it to 1 to match filteredDb, which
   * testDbExtractionFilter expects to be excluded.
   */
  private int numFilteredDatabases;
  /**
   * Every table and view across both databases: 6 in default plus 1 in filteredDb, so 7 with the
   * setUp data. It is the expected number of table-or-view save calls when filters are off.
   */
  private int totalNumTablesAndViewsInAllDbs;
  /**
   * Entries excluded when filters are on: filteredTable, filteredView and the table inside
   * filteredDb, so 3, and a filtered run saves 7 - 3 = 4.
   */
  private int numFilteredTablesAndViewsInAllDbs;
  /**
   * Also the index of testView in the captured save list, because the two plain tables come first
   * in the default listing.
   */
  private int numUnfilteredTablesInDefaultDb;
  private int numUnfilteredViewsInDefaultDb;
  /**
   * Equals 4, which is the index of filteredTable in the captured list because the four plain
   * tables and views precede it.
   */
  private int numUnfilteredTablesAndViewsInDefaultDb;
  private int numFilteredTablesInDefaultDb;
  private int numFilteredViewsInDefaultDb;
  /**
   * Added to the plain count it gives 4 + 2 = 6, the index of filteredByDbTable, the first entry
   * saved from the second database.
   */
  private int numFilteredTablesAndViewsInDefaultDb;
  //// END METADATA INFO ////

  private void extractDatabases(boolean useFilters) throws IOException,
      TException {
    // A new extractor per call means nothing held in the extractor's own fields carries from one
    // run to the next; repeated runs share only the mocks and stateStore. With useFilters false, a
    // filter built from a null String is passed, the cast selecting the String constructor
    // overload, and the tests expect that filter to let every database, table and view through.
    HiveExtractor extractor =
        new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource,
            null, emf, rmf, options, hiveIdGenerator, sequenceGenerator,
            useFilters ? filters : new EntityFilters((String) null), stateStore,
            genericExtractorRunId, new NavSchedulerState(), new HiveCounters()));
    // run walks the stubbed metastore and hands each extracted entity to the mocked dao, whose
    // save calls the tests then verify and capture.
    extractor.run(metastore, dao);
  }

  @Before
  public void setUp() throws TException {
    // A new generator for each test; tests call it to compute expected identities, so it must
    // yield the same ids the extractor computes for the same source and names.
    hiveIdGenerator = new HiveIdGenerator();
    when(options.getExtractorPollPeriodSecs()).
        thenReturn(1800);
    when(options.getExtractorHiveMaxWait()).
        thenReturn(2520);
    // Partition fetch batch size: testPartitionPaging lists 6 partition names, which at 5 per
    // batch means two getPartitionsByNames calls, one with 5 names and one with 1.
    when(options.getExtractorHivePartBatchSize()).
        thenReturn(5);
    // The extractor receives this exclusion set for table and view properties; the parameter
    // assertions expect only paramKey to remain among technical properties.
    when(options.getHiveTableAndViewPropertiesToExclude()).
        thenReturn(NavOptions.HIVE_DEFAULT_PROPS_TO_EXCLUDE);

    // Databases
    ImmutableList<String> databases = ImmutableList.of("default", "filteredDb");
    numDatabases = databases.size();
    numFilteredDatabases = 1; // only one database is filtered for the tests
    // default is listed before filteredDb, and the database tests read captured databases by index
    // relying on that order.
    when(metastore.getAllDatabases()).thenReturn(databases);
    when(metastore.getDatabase("default")).thenReturn(
        new Database("default", "default database", "hdfs://test:8020/user/test",
            ImmutableMap.of("param1", "paramValue")));
    when(metastore.getDatabase("filteredDb")).thenReturn(
        new Database("filteredDb", "filtered database",
            "hdfs://test:8020/user/test", ImmutableMap.of("param1", "paramValue")));

    // Tables
    List<FieldSchema> partKeys = Lists.newArrayList();
    // Partition keys shared by every managed table. The extractor appends the key as a column, so
    // testTable ends up with three columns, and partition names read as col3=<value>.
    partKeys.add(new FieldSchema("col3", "int", null));
    List<String> filteredTables =
        ImmutableList.of("filteredTable");
    List<String> filteredViews =
        ImmutableList.of("filteredView");
    List<String> unfilteredTables =
        ImmutableList.of("testTable", "testTableWithParameters");
    List<String> unfilteredViews =
        ImmutableList.of("testView", "testViewWithParameters");

    // Order matters: plain tables, plain views, the filtered table, then the filtered view. Saves
    // happen in this order, and tests find entries in the captured lists by index sums of the
    // counts below.
    List<String> tablesAndViewsInDefaultDb = Lists.newArrayList();
    tablesAndViewsInDefaultDb.addAll(unfilteredTables);
    tablesAndViewsInDefaultDb.addAll(unfilteredViews);
    tablesAndViewsInDefaultDb.addAll(filteredTables);
    tablesAndViewsInDefaultDb.addAll(filteredViews);

    ImmutableList<String> tablesInFilteredDb =
        ImmutableList.of("filteredByDbTable");

    // 6 names in default plus 1 in filteredDb gives 7.
    totalNumTablesAndViewsInAllDbs =
        tablesAndViewsInDefaultDb.size() + tablesInFilteredDb.size();
    // 1 filtered table + 1 filtered view + 1 table in the dropped database = 3.
    numFilteredTablesAndViewsInAllDbs =
        filteredTables.size() + filteredViews.size() + tablesInFilteredDb.size();
    numUnfilteredTablesInDefaultDb = unfilteredTables.size();
    numUnfilteredViewsInDefaultDb = unfilteredViews.size();
    numUnfilteredTablesAndViewsInDefaultDb =
        numUnfilteredTablesInDefaultDb + numUnfilteredViewsInDefaultDb;
    numFilteredTablesInDefaultDb = filteredTables.size();
    numFilteredViewsInDefaultDb = filteredViews.size();
    numFilteredTablesAndViewsInDefaultDb =
        numFilteredTablesInDefaultDb + numFilteredViewsInDefaultDb;

    // last_modified_time is read as seconds: "1" must become Instant(1000L). last_modified_by
    // becomes the modified-by value, and of the four keys only paramKey is expected among
    // technical properties.
    Map<String, String> parameters = ImmutableMap.of(
        "last_modified_time", "1",
        "last_modified_by", "root",
        "paramKey", "paramValue",
        "numPartitions", "2"
    );

    when(metastore.getAllTables("default")).
        thenReturn(tablesAndViewsInDefaultDb);
    when(metastore.getTable("default", "testTable")).thenReturn(
        new Table("testTable", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("test"), partKeys, null, null,
            null, TableType.MANAGED_TABLE.name()));
    when(metastore.getTable("default", "testTableWithParameters")).thenReturn(
        new Table("testTableWithAttr", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("test"), partKeys, parameters,
            null, null, TableType.MANAGED_TABLE.name()));
    when(metastore.getTable("default", "filteredTable")).thenReturn(
        new Table("filteredTable", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("filtered"), partKeys, null, null,
            null, TableType.MANAGED_TABLE.name()));
    // Views pass no partition keys and carry query text. The literal 1234 and the name testTable
    // in this query are what the two PII masking tests match against.
    when(metastore.getTable("default", "testView")).thenReturn(
        new Table("testView", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("view"), null, null,
            "Select testCol1, testCol2 from testTable where testCol1=1234",
            null, TableType.VIRTUAL_VIEW.name()));
    when(metastore.getTable("default", "testViewWithParameters")).thenReturn(
        new Table("testViewWithParameters", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("view"), null, parameters,
            "Select testCol1, testCol2 from testTable where testCol1=1234",
            null, TableType.VIRTUAL_VIEW.name()));
    when(metastore.getTable("default", "filteredView")).thenReturn(
        new Table("filteredView", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("filteredView"), null, null,
            "Select filteredCol1, filteredCol2 from filteredTable",
            null, TableType.VIRTUAL_VIEW.name()));

    // The second database's only table; with filters on it disappears together with its database.
    when(metastore.getAllTables("filteredDb")).
        thenReturn(tablesInFilteredDb);
    when(metastore.getTable("filteredDb", "filteredByDbTable")).thenReturn(
        new Table("filteredByDbTable", "filteredDb", "navigator", 123, 456,
            1, HiveExtractorTestHelper.generateSD("fTable"), partKeys, null, null,
            null, TableType.MANAGED_TABLE.name()));

    // Other things
    when(em.findById(anyString())).thenReturn(Optional.<Entity>absent());
    
    // doReturn stubs these wildcard-typed returns without the compile-time type check that
    // when(...).thenReturn would impose. Every lookup below comes back empty.
    Iterable<? extends Entity> entities = Collections.emptySet();
    Iterable<? extends Relation> relations = Collections.emptySet();
    doReturn(entities).when(em).findByIds(anyCollectionOf(String.class));
    doReturn(entities).when(em).query(any(Filter.class));
    doReturn(entities).when(dao).getEntityByPath(
        eq(em), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        eq(rm), any(NamedColumnSet.class), anyString());
    // No existing relation is ever found, so each relation the extractor builds reaches
    // rm.persist; the exact relation count in testTableExtraction depends on this.
    doReturn(Optional.absent()).when(dao).getRelation(anyLong(), anyLong(),
        any(Relation.RelationshipType.class), any(RelationManager.class));
  }

  @After
  public void resetMocks() {
    // The mocks stand in for a real database and keep their recorded calls
    // and stubs across test cases, so they are reset after each test.
    Mockito.reset(em);
    Mockito.reset(metastore);
  }

  @Test
  public void testDbExtraction() throws TException, IOException {
    // Filters off, so both databases must be saved, each exactly once.
    extractDatabases(false);
    verify(dao, times(numDatabases)).save((Transaction) any(),
        databaseCaptor.capture(), anyBoolean());

    List<HDatabase> allDatabases = databaseCaptor.getAllValues();
    // Index 0 is default because getAllDatabases lists it first.
    HDatabase defaultDB = allDatabases.get(0);
    Assert.assertEquals(hiveIdGenerator.generateDbIdentity(source, "default"),
        defaultDB.getIdentity());
    Assert.assertEquals(source.getId(), defaultDB.getSourceId());
    Assert.assertEquals("default", defaultDB.getOriginalName());
    Assert.assertEquals("default database", defaultDB.getOriginalDescription());
    Assert.assertEquals("hdfs://test:8020/user/test",
        defaultDB.getFileSystemPath());
    Assert.assertEquals(ImmutableMap.of("param1", "paramValue"),
        defaultDB.getParams());

    HDatabase filteredDB = allDatabases.get(1);
    Assert.assertEquals(hiveIdGenerator.generateDbIdentity(source, "filteredDb"),
        filteredDB.getIdentity());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void testTableExtraction() throws IOException, TException {
    extractDatabases(false);
    verify(dao, times(numDatabases)).save((Transaction) any(),
        databaseCaptor.capture(), anyBoolean());
    // One save per table or view, 7 in all. Each call passes the entity, its partition list and
    // its column list to separate captors, so index i of each captor belongs to the same entity.
    verify(dao, times(totalNumTablesAndViewsInAllDbs)).save((Transaction) any(),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());

    // Second argument in save() is Table or View
    List<NamedColumnSet> allTables = tableOrViewCaptor.getAllValues();
    // Index 0 is testTable, the first name in the default listing. The expected location, formats,
    // compression, bucketing, sorting and serde values are those produced by
    // HiveExtractorTestHelper.generateSD("test").
    HTable testTable = (HTable) allTables.get(0);
    Assert.assertEquals(
        hiveIdGenerator.generateTableIdentity(source.getIdentity(), "default",
            "testTable"), testTable.getIdentity());
    Assert.assertEquals(source.getId(), testTable.getSourceId());
    Assert.assertEquals("hdfs://hostname:8020/table_loc",
        testTable.getFileSystemPath());
    Assert.assertEquals("if", testTable.getInputFormat());
    Assert.assertEquals("of", testTable.getOutputFormat());
    Assert.assertEquals(true, testTable.isCompressed());
    Assert.assertEquals(ImmutableList.of("col3"), testTable.getPartColNames());
    Assert.assertEquals(ImmutableList.of("testCol1"),
        testTable.getClusteredByColNames());
    Assert.assertEquals(ImmutableList.of("testCol1"),
        testTable.getSortByColNames());
    Assert.assertEquals("serdeName", testTable.getSerdeName());
    Assert.assertEquals("serdeLib", testTable.getSerdeLibName());
    Assert.assertEquals("navigator", testTable.getOwner());

    // Third argument in save() is List<Partition>. Skipping here.

    // Fourth argument in save() is List<Column>
    List<List<HColumn>> allColumns = colCaptor.getAllValues();
    List<HColumn> testColumns = allColumns.get(0);
    // Two descriptor columns plus the partition key col3, which the extractor appends after them.
    Assert.assertEquals(3L, testColumns.size());
    HColumn hCol = testColumns.get(0);
    Assert.assertEquals("testCol1", hCol.getOriginalName());
    Assert.assertEquals("int", hCol.getDataType());
    Assert.assertEquals("col_comment", hCol.getOriginalDescription());
    Assert.assertEquals(source.getId(), hCol.getSourceId());
    Assert.assertEquals(
        hiveIdGenerator.generateColumnIdentity(source.getIdentity(), "default",
            "testTable", "testCol1"), hCol.getIdentity());
    hCol = testColumns.get(1);
    Assert.assertEquals("testCol2", hCol.getOriginalName());
    Assert.assertEquals("string", hCol.getDataType());
    Assert.assertEquals(null, hCol.getOriginalDescription());
    Assert.assertEquals(source.getId(), hCol.getSourceId());
    Assert.assertEquals(
        hiveIdGenerator.generateColumnIdentity(source.getIdentity(), "default",
            "testTable", "testCol2"), hCol.getIdentity());
    hCol = testColumns.get(2);
    Assert.assertEquals("col3", hCol.getOriginalName());

    // Verify custom metadata
    HTable testTableWithProperties = (HTable) allTables.get(1);
    // The parameter "1" in seconds becomes 1000 milliseconds.
    Assert.assertEquals(new Instant(1000L), testTableWithProperties.getLastModified());
    Assert.assertEquals("root", testTableWithProperties.getLastModifiedBy());
    Assert.assertEquals(ImmutableMap.of("paramKey", "paramValue"),
        testTableWithProperties.getTechnicalProperties());
    
    // Without filters, the tables that would otherwise be filtered are saved
    // as well.
    HTable filteredTable1 = (HTable) allTables.get(numUnfilteredTablesAndViewsInDefaultDb);
    Assert.assertEquals(
        hiveIdGenerator.generateTableIdentity(source.getIdentity(), "default",
            "filteredTable"), filteredTable1.getIdentity());

    HTable filteredTable2 = (HTable) allTables.get(numUnfilteredTablesAndViewsInDefaultDb +
        numFilteredTablesAndViewsInDefaultDb);
    Assert.assertEquals(
        hiveIdGenerator.generateTableIdentity(source.getIdentity(), "filteredDb",
            "filteredByDbTable"), filteredTable2.getIdentity());

    // Number of relations persisted.
    // parent-child relation: 1 per table/view + 1 per column
    // log-phys relation: 1 per table, views have none
    // data flow relation: 2 per view
    // control flow relation: 2 per unfiltered view
    int colCount = 0;
    for (List<HColumn> colList : colCaptor.getAllValues()) {
      colCount += colList.size();
    }
    // If each table has 3 columns and each view 2, colCount is 4 * 3 + 3 * 2 = 18 and parent-child
    // relations total 7 + 18 = 25.
    int numParentChildRelations = totalNumTablesAndViewsInAllDbs + colCount;
    // Only tables get one: 7 - 1 - 2 = 4.
    int numLogicalPhysicalRelations = totalNumTablesAndViewsInAllDbs -
        numFilteredViewsInDefaultDb - numUnfilteredViewsInDefaultDb;
    // (2 + 1) * 2 = 6 data flow relations; control flow adds 2 * 2 = 4 for the plain views only.
    // With the counts above the total is 25 + 4 + 6 + 4 = 39.
    int numDataFlowRelations =
        (numUnfilteredViewsInDefaultDb + numFilteredViewsInDefaultDb) * 2;
    int numControlFlowRelations = numUnfilteredViewsInDefaultDb * 2;
    int numRelations = numParentChildRelations + numLogicalPhysicalRelations +
        numDataFlowRelations + numControlFlowRelations;

    // persist must be called with false exactly numRelations times. The loop then sorts captured
    // relations by type and fails on any type outside the four expected ones.
    verify(rm, times(numRelations)).persist(relCaptor.capture(), eq(false));
    int pcRels = 0;
    int logPhyRels = 0;
    for (Relation r : relCaptor.getAllValues()) {
      if (r instanceof ParentChildRelation) {
        pcRels++;
      } else if (r instanceof LogicalPhysicalRelation) {
        verifyLogicalPhysicalRelation(r);
        logPhyRels++;
      } else if (r instanceof DataFlowRelation || r instanceof ControlFlowRelation) {
        // Intentionally not checked here.
      } else {
        Assert.fail("Unexpected relation: " + r.getClass().getName());
      }
    }

    Assert.assertEquals(totalNumTablesAndViewsInAllDbs + colCount, pcRels++);
    Assert.assertEquals(numLogicalPhysicalRelations, logPhyRels);
  }

  @Test
  public void testViewExtraction() throws TException, IOException {
    extractDatabases(false);
    verify(dao, times(numDatabases)).save((Transaction) any(),
        databaseCaptor.capture(), anyBoolean());
    verify(dao, times(totalNumTablesAndViewsInAllDbs)).save((Transaction) any(),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());

    // Second argument in save() is Table or View
    List<NamedColumnSet> allTables = tableOrViewCaptor.getAllValues();
    // Index 2 is testView, right after the two plain tables.
    HView view = (HView) allTables.get(numUnfilteredTablesInDefaultDb);
    Assert.assertEquals(
        hiveIdGenerator.generateTableIdentity(source.getIdentity(), "default",
            "testView"), view.getIdentity());
    Assert.assertEquals(source.getId(), view.getSourceId());
    Assert.assertEquals("Select testCol1, testCol2 from testTable where testCol1=1234",
        view.getQueryText());

    // Fourth argument in save() is List<Column>
    List<List<HColumn>> allColumns = colCaptor.getAllValues();
    List<HColumn> viewColumns = allColumns.get(numUnfilteredTablesInDefaultDb);
    // Views get only their descriptor columns; with no partition keys nothing is appended.
    Assert.assertEquals(2L, viewColumns.size());
    HColumn hCol = viewColumns.get(0);
    Assert.assertEquals("viewCol1", hCol.getOriginalName());
    Assert.assertEquals("int", hCol.getDataType());
    Assert.assertEquals("col_comment", hCol.getOriginalDescription());
    Assert.assertEquals(source.getId(), hCol.getSourceId());
    Assert.assertEquals(
        hiveIdGenerator.generateColumnIdentity(source.getIdentity(), "default",
            "testView", "viewCol1"), hCol.getIdentity());
    hCol = viewColumns.get(1);
    Assert.assertEquals("viewCol2", hCol.getOriginalName());
    Assert.assertEquals("string", hCol.getDataType());
    Assert.assertEquals(null, hCol.getOriginalDescription());
    Assert.assertEquals(source.getId(), hCol.getSourceId());
    Assert.assertEquals(
        hiveIdGenerator.generateColumnIdentity(source.getIdentity(), "default",
            "testView", "viewCol2"), hCol.getIdentity());

    // Verify custom metadata
    HView viewWithProperties = (HView) allTables.get(numUnfilteredTablesInDefaultDb + 1);
    Assert.assertEquals(new Instant(1000L), viewWithProperties.getLastModified());
    Assert.assertEquals("root", viewWithProperties.getLastModifiedBy());
    Assert.assertEquals(ImmutableMap.of("paramKey", "paramValue"),
        viewWithProperties.getTechnicalProperties());

    // 4 + 1 = 5 is filteredView, saved right after filteredTable.
    HView filteredView = (HView) allTables.get(numUnfilteredTablesAndViewsInDefaultDb +
        numFilteredTablesInDefaultDb);
    Assert.assertEquals(
        hiveIdGenerator.generateTableIdentity(source.getIdentity(), "default",
            "filteredView"), filteredView.getIdentity());
  }

  @Test
  public void testDbExtractionFilter() throws TException, IOException {
    // Filters on: filteredDb and everything in it must be skipped.
    extractDatabases(true);

    // verify that only one database is qualified in this test case
    verify(dao, times(numDatabases - numFilteredDatabases)).save(
        (Transaction) any(), databaseCaptor.capture(), anyBoolean());

    // verify that the filtered database is excluded
    List<HDatabase> allDatabases = databaseCaptor.getAllValues();
    String filteredDbId = hiveIdGenerator.generateDbIdentity(source, "filteredDb");
    for (HDatabase hdb : allDatabases) {
      Assert.assertNotEquals(filteredDbId, hdb.getIdentity());
    }

    // verify that the table in the filtered database is also excluded
    List<HTable> allTables = tableCaptor.getAllValues();
    for (HTable ht : allTables) {
      Assert.assertNotEquals("filteredByDbTable", ht.getOriginalName());
    }
  }

  @Test
  public void testTableExtractionFilter() throws TException, IOException {
    extractDatabases(true);

    // verify that all the tables and views are included except the filtered ones
    verify(dao, times(totalNumTablesAndViewsInAllDbs - numFilteredTablesAndViewsInAllDbs))
        .save((Transaction) any(), tableOrViewCaptor.capture(),
            partCaptor.capture(), colCaptor.capture());

    // verify that the filtered table is excluded for table
    List<NamedColumnSet> allTables = tableOrViewCaptor.getAllValues();
    String filteredTableId = hiveIdGenerator.generateTableIdentity(source.getIdentity(),
      "default", "filteredTable");
    for (NamedColumnSet table : allTables) {
      Assert.assertNotEquals(filteredTableId, table.getIdentity());
    }

    // verify that the filtered table is excluded for column
    List<List<HColumn>> allCols = colCaptor.getAllValues();
    // Column identities of the saved entries are compared against the filtered table's identity.
    for (List<HColumn> cols : allCols) {
      for (HColumn col : cols) {
        Assert.assertNotEquals(filteredTableId, col.getIdentity());
      }
    }
  }

  @Test
  public void testViewExtractionFilter() throws TException, IOException {
    extractDatabases(true);

    // verify that all the tables and views are included except the filtered ones
    verify(dao, times(totalNumTablesAndViewsInAllDbs - numFilteredTablesAndViewsInAllDbs))
        .save((Transaction) any(), tableOrViewCaptor.capture(),
            partCaptor.capture(), colCaptor.capture());

    // verify that the filtered view is excluded for table
    List<NamedColumnSet> allTables = tableOrViewCaptor.getAllValues();
    String filteredViewId = hiveIdGenerator.generateTableIdentity(source.getIdentity(),
      "default", "filteredView");
    for (NamedColumnSet table : allTables) {
      Assert.assertNotEquals(filteredViewId, table.getIdentity());
    }

    // verify that the filtered view is excluded for column
    List<List<HColumn>> allCols = colCaptor.getAllValues();
    for (List<HColumn> cols : allCols) {
      for (HColumn col : cols) {
        Assert.assertNotEquals(filteredViewId, col.getIdentity());
      }
    }
  }

  @Test
  public void testInstantiation() {
    // The shim receives null entity-manager and relation-manager factories; createExtractor must
    // still return a HiveExtractor, so building the extractor needs neither factory.
    HiveExtractorShim shim =
        new HiveExtractorShim(new HiveExtractorContext(null, source, hdfsSource,
            null, null, null, options, hiveIdGenerator, sequenceGenerator,
            filters, stateStore, genericExtractorRunId, new NavSchedulerState(),
            new HiveCounters()));
    Runnable extractor = shim.createExtractor();
    Assert.assertTrue(extractor instanceof HiveExtractor);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void testPartitionPaging() throws Exception {
    // The test should fetch partitions in two batches
    List<String> b1Names = Lists.newArrayList();
    List<Partition> b1Parts = Lists.newArrayList();
    // Exactly batch-size partitions in the first batch; one more name follows, forcing a second
    // request.
    for (int i = 0; i < 5; i++) {
      String name = "b1_" + i;
      b1Names.add(name);
      Partition p = new Partition(Arrays.asList(name), "default", "testTable", 1,
          2, HiveExtractorTestHelper.generateSD("test_part_" + i),
          ImmutableMap.of("p1", "v" + i));
      b1Parts.add(p);
    }
    List<String> b2Names = Arrays.asList("b2");
    List<Partition> b2Parts = Arrays.asList(new Partition(Arrays.asList("b2"),
        "default", "testTable", 1, 2, HiveExtractorTestHelper.generateSD("test_part_2_1"),
        ImmutableMap.of("p1", "v1")));

    List<String> names = Lists.newArrayList();
    names.addAll(b1Names);
    names.addAll(b2Names);
    // Only testTable has partition names stubbed; for other tables the mock returns Mockito's
    // default empty list, so they add no partitions.
    when(metastore.listPartitionNames(eq("default"), eq("testTable"), eq((short) 0)))
        .thenReturn(names);

    // eq on the name lists means each batch must ask for exactly these names in this order; any
    // other list gets the mock's default empty result.
    when(metastore.getPartitionsByNames(eq("default"), eq("testTable"), eq(b1Names)))
        .thenReturn(b1Parts);
    when(metastore.getPartitionsByNames(eq("default"), eq("testTable"), eq(b2Names)))
        .thenReturn(b2Parts);

    extractDatabases(false);

    // verify that the metastore was called twice
    verify(metastore, times(2)).getPartitionsByNames(
        anyString(), anyString(), anyListOf(String.class));

    // verify that the right partitions were stored
    verify(dao, atLeastOnce()).save((Transaction) any(),
        (NamedColumnSet) any(), partCaptor.capture(), anyListOf(HColumn.class));

    // check first partition name
    HPartition firstPartition = partCaptor.getAllValues().get(0).get(0);
    // The name joins the key col3 from partKeys with the first value b1_0.
    Assert.assertTrue("col3=b1_0".equals(firstPartition.getOriginalName()));

    // check how many log-phys relations were created
    verify(rm, atLeastOnce()).persist(relCaptor.capture(), eq(false));
    int lpRel = 0;
    for (Relation r : relCaptor.getAllValues()) {
      if (r instanceof LogicalPhysicalRelation) {
        verifyLogicalPhysicalRelation(r);
        lpRel++;
      }
    }
    // One logical-physical relation per table plus one per partition: 7 - 2 - 1 + 6 = 10.
    Assert.assertEquals(totalNumTablesAndViewsInAllDbs -
        numUnfilteredViewsInDefaultDb - numFilteredViewsInDefaultDb + names.size(), lpRel);

    // check how many partitions were found
    int partCount = 0;
    // Null partition lists are skipped; the total must equal the 6 listed names.
    for (List<HPartition> lst : partCaptor.getAllValues()) {
      if (lst != null) {
        partCount += lst.size();
      }
    }
    Assert.assertEquals(names.size(), partCount);
  }

  /**
   * Shared check for every captured logical-physical relation: it must be unlinked, with the
   * logical end from Hive and the physical end from HDFS.
   */
  private void verifyLogicalPhysicalRelation(Relation rel) {
    Assert.assertTrue(rel.isUnlinked());
    Assert.assertEquals(SourceType.HIVE,
        rel.getEndPointSourceType(Relation.RelationshipRole.LOGICAL));
    Assert.assertEquals(SourceType.HDFS,
        rel.getEndPointSourceType(Relation.RelationshipRole.PHYSICAL));
  }

  /**
   * Tests HIVE incremental extraction.
   *
   * 1- When the extraction is run for the first time, all the metadata must be extracted and stored correctly.
   * 2- Then, the extraction is run again without any change in metadata. It must not affect anything.
   * 3- A parameter of the default database is changed. This change must be reflected.
   * 4- The type of a table is changed, then a column is added to it. Both changes must be reflected.
   * 5- A partition is added to two tables. Partitions must increment.
   * 6- Running again without changes must not affect anything.
   * 7- With filters enabled, the filtered db and all its sub entities must be marked as deleted.
   * 8- Running again must not delete anything more.
   */
  @SuppressWarnings("deprecation")
  @Test
  @Ignore
  public void testIncrementalExtraction() throws Exception {
    // Basic verification after the first run.
    int dbs = numDatabases;
    int tables = totalNumTablesAndViewsInAllDbs;
    // Tables have three columns (two plus the partition key) and views two: 7 * 3 - 1 - 2 = 18.
    int cols = (totalNumTablesAndViewsInAllDbs * 3) - numFilteredViewsInDefaultDb -
        numUnfilteredViewsInDefaultDb;
    int parts = 0;
    // Expected cumulative number of getAllDatabases calls, since metastore is reset only after the
    // whole test.
    int calls = 1;
    // The dao save counts checked here are cumulative over every run in this test, so each step
    // raises an expected count only when that run should save something new.
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Verify reading again does nothing.
    calls++;
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Verify reading again does nothing (again).
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Change a database parameter.
    metastore.getDatabase("default").setParameters(ImmutableMap
        .of("param1", "differentValue"));
    calls++;
    // Only default changed, so one more database save in total.
    dbs++;
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Change the table type.
    Table testTable = metastore.getTable("default", "testTable");
    // Same instance-editing approach; the new table type must cause one more table save.
    testTable.setTableType(TableType.EXTERNAL_TABLE.name());
    calls++;
    tables++;
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Add a column to the table.
    testTable.getSd().addToCols(new FieldSchema("testCol3", "string", null));
    calls++;
    tables++;
    cols++;
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Add a partition.
    List<String> name = Arrays.asList("p1=v1");
    Partition part = new Partition(name, "default", "testTable", 1, 2,
        HiveExtractorTestHelper.generateSD("test_part_1"), ImmutableMap.of("p1", "v1"));
    // The same single partition name is stubbed for testTable and filteredTable, so both tables
    // are saved again and two partitions are expected.
    when(metastore.listPartitionNames(eq("default"), eq("testTable"), eq((short) 0)))
      .thenReturn(name);
    when(metastore.listPartitionNames(eq("default"), eq("filteredTable"), eq((short) 0)))
      .thenReturn(name);
    when(metastore.getPartitionsByNames(eq("default"), eq("testTable"), eq(name)))
      .thenReturn(Arrays.asList(part));
    when(metastore.getPartitionsByNames(eq("default"), eq("filteredTable"), eq(name)))
      .thenReturn(Arrays.asList(part));

    calls++;
    tables += 2;
    parts += 2;
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Verify reading again does nothing.
    calls++;
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);
    incrementalExtractAndCheck(false, calls, dbs, tables, cols, parts);

    // Verify deletion: the entity manager reports a known db id while the
    // extraction runs with filters enabled.
    when(em.findById("3d1e61fe3f50b3f43475961935e6d401")).
        thenReturn(Optional.of((Entity) new HDatabase("3d1e61fe3f50b3f43475961935e6d401",
        getNextId(), source.getId())));

    calls++;
    incrementalExtractAndCheck(true, calls, dbs, tables, cols, parts);
    // Expected deletions: the one filtered database, 2 tables, 1 view and 1 partition.
    checkDeleted(numFilteredDatabases, 2, 1, 1);

    // Verify reading again does nothing.
    calls++;
    incrementalExtractAndCheck(true, calls, dbs, tables, cols, parts);
    checkDeleted(numFilteredDatabases, 2, 1, 1);
  }

  /**
   * Runs one extraction and checks cumulative counts. It then stubs em.findById and
   * em.findByLongId to return every captured table, column and partition, so the next run finds
   * them already stored and only saves what changed.
   */
  private void incrementalExtractAndCheck(boolean useFilters, int numMetastoreCalls,
      int numDbs, int numTables, int numCols, int numParts) throws Exception {
    extractDatabases(useFilters);
    // Local captor that shadows the shared one and reads back only the table-or-view argument of
    // each save.
    ArgumentCaptor<NamedColumnSet> tableCaptor =
        ArgumentCaptor.forClass(NamedColumnSet.class);

    // verify the number of metastore calls
    verify(metastore, times(numMetastoreCalls)).getAllDatabases();

    // verify that the right number of databases were stored to the DAO
    verify(dao, times(numDbs)).save((Transaction) any(), any(HDatabase.class), anyBoolean());

    // verify that the right number of tables were stored to the DAO
    verify(dao, times(numTables)).save((Transaction) any(), tableCaptor.capture(),
        partCaptor.capture(), colCaptor.capture());

    // return each extracted table from the get
    for (NamedColumnSet nm : tableCaptor.getAllValues()) {
      when(em.findById(nm.getIdentity())).thenReturn(Optional.of((Entity) nm));
      when(em.findByLongId(nm.getId())).thenReturn(Optional.of((Entity) nm));
    }

    // verify that the right number of columns were stored
    int colCount = 0;
    for (List<HColumn> list : colCaptor.getAllValues()) {
      if (list != null) {
        colCount += list.size();
        for (HColumn col : list) {
          when(em.findById(col.getIdentity())).thenReturn(Optional.of((Entity) col));
          when(em.findByLongId(col.getId())).thenReturn(Optional.of((Entity) col));
        }
      }
    }
    // Columns are counted over every captured column list, skipping null lists.
    Assert.assertEquals(numCols, colCount);
    colCaptor.getAllValues().clear();

    // verify that the right number of partitions were stored
    int partCount = 0;
    for (List<HPartition> list : partCaptor.getAllValues()) {
      if (list != null) {
        partCount += list.size();
        for (HPartition part : list) {
          when(em.findById(part.getIdentity())).thenReturn(Optional.of((Entity) part));
          when(em.findByLongId(part.getId())).thenReturn(Optional.of((Entity) part));
        }
      }
    }
    Assert.assertEquals(numParts, partCount);
    partCaptor.getAllValues().clear();
  }

  @SuppressWarnings("unchecked")
  private void checkDeleted(int numDbs, int numTables, int numViews, int numParts) {
    ArgumentCaptor<Entity> elements = ArgumentCaptor.forClass(Entity.class);
    // Each table accounts for itself and three columns, each view for itself and two. With 1
    // database, 2 tables, 1 view and 1 partition that is 1 + 8 + 3 + 1 = 13 persist calls with
    // true.
    verify(em, times(numDbs + numTables * 4 + numViews * 3 + numParts))
        .persist(elements.capture(), eq(true));

    int dbCount = 0;
    int tableCount = 0;
    int viewCount = 0;
    int colCount = 0;
    int partCount = 0;
    // Every persisted element must be flagged deleted; any type outside the five Hive kinds fails
    // the test.
    for (Object e : elements.getAllValues()) {
      if (e instanceof HDatabase) {
        dbCount++;
        Assert.assertTrue(((HDatabase) e).isDeleted());
      } else if (e instanceof HTable) {
        tableCount++;
        Assert.assertTrue(((HTable) e).isDeleted());
      } else if (e instanceof HColumn) {
        colCount++;
        Assert.assertTrue(((HColumn) e).isDeleted());
      } else if (e instanceof HView) {
        viewCount++;
        Assert.assertTrue(((HView) e).isDeleted());
      } else if (e instanceof HPartition) {
        partCount++;
        Assert.assertTrue(((HPartition) e).isDeleted());
      } else {
        Assert.fail("Unexpected deleted element: " + e.getClass().getName());
      }
    }

    Assert.assertEquals(numDbs, dbCount);
    Assert.assertEquals(numTables, tableCount);
    // For the same counts, 3 * 2 + 2 * 1 = 8 columns.
    Assert.assertEquals((3 * numTables) + (2 * numViews), colCount);
    Assert.assertEquals(numViews, viewCount);
    Assert.assertEquals(numParts, partCount);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void testMaskPIIColumn() throws Exception{
    // Masking on with a pattern of exactly four digits; filters are on as well.
    when(options.isPiiMaskingEnabled()).thenReturn(true);
    when(options.getPiiMaskingRegex()).thenReturn(Pattern.compile("[0-9]{4}"));
    extractDatabases(true);
    verify(dao, times(totalNumTablesAndViewsInAllDbs - numFilteredTablesAndViewsInAllDbs))
        .save((Transaction) any(), tableOrViewCaptor.capture(),
            partCaptor.capture(), colCaptor.capture());

    // Second argument is Table or View
    List<NamedColumnSet> allTables = tableOrViewCaptor.getAllValues();
    // Index 2 is testView, whose query contains 1234; that matches [0-9]{4} and is replaced by
    // eight X characters.
    HView view = (HView) allTables.get(numUnfilteredTablesInDefaultDb);
    // 1234 as the filter pattern has been matched and replaced in the queryText
    Assert.assertEquals(
        "Select testCol1, testCol2 from testTable where testCol1=XXXXXXXX",
        view.getQueryText());
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void testMaskPIITable() throws Exception{
    when(options.isPiiMaskingEnabled()).thenReturn(true);
    // Pattern matching the literal table name in the view query.
    when(options.getPiiMaskingRegex()).thenReturn(Pattern.compile("testTable"));
    extractDatabases(true);
    verify(dao, times(totalNumTablesAndViewsInAllDbs - numFilteredTablesAndViewsInAllDbs))
        .save((Transaction) any(), tableOrViewCaptor.capture(),
            partCaptor.capture(), colCaptor.capture());
    
    // Second argument is Table or View
    List<NamedColumnSet> allTables = tableOrViewCaptor.getAllValues();
    // testTable matches the pattern and is masked in the queryText
    HView view = (HView) allTables.get(numUnfilteredTablesInDefaultDb);
    // testTable has nine characters yet is also replaced by eight X's, so the mask length does not
    // follow the match length.
    Assert.assertEquals(
        "Select testCol1, testCol2 from XXXXXXXX where testCol1=1234",
        view.getQueryText());
  }
  
  @Test
  public void testIsPartitionUptoDate() throws Exception {

    // A full run happens first so the extractor is in its post-run state before
    // isPartitionUptoDate is called directly.
    HiveExtractor extractor =
        new HiveExtractor(new HiveExtractorContext(
            null, source, hdfsSource, null, emf, rmf, options, hiveIdGenerator,
            sequenceGenerator, new EntityFilters((String) null), stateStore, genericExtractorRunId,
            new NavSchedulerState(), new HiveCounters()));
    extractor.run(metastore, dao);

    List<String> values = ImmutableList.of("Part1", "Part2");
    String dbName = "hive_database";
    String tableName = "hive_table";
    int creationTime = 0;
    int lastAccessTime = 1;
    StorageDescriptor sd = new StorageDescriptor();
    sd.setLocation("/user/hive");
    Map<String, String> parameters =
        ImmutableMap.of("key1", "value1", "key2", "value2");

    // Create a partition with a non-zero last access time.
    Partition p =
        HiveExtractorMockDataHelper.mockPartition(values, dbName, tableName,
            creationTime, lastAccessTime, sd, parameters).build();
    HiveExtractorMockDataHelper.mockPartitions(p, metastore);

    HTable hTable = mock(HTable.class);
    HDatabase hDatabase = mock(HDatabase.class);

    // Only the original names are stubbed; every other getter on these mocks returns Mockito
    // defaults.
    when(hTable.getOriginalName()).thenReturn(tableName);
    when(hDatabase.getOriginalName()).thenReturn(dbName);

    // The first time the partition is seen, it is not up to date.
    boolean result = extractor.isPartitionUptoDate(p, hTable, hDatabase);
    // The first call must record the partition, because a repeat with identical values is expected
    // to return true.
    assertFalse(result);

    // Checking the unchanged partition again reports it as up to date.
    boolean result2 = extractor.isPartitionUptoDate(p, hTable, hDatabase);
    assertTrue(result2);

    // We should see that the partition has to be persisted again since the
    // last access time is now 2.
    p.setLastAccessTime(2);
    // Raising the last access time from 1 to 2 makes the recorded state stale, so the partition is
    // reported as needing another save.
    boolean result3 = extractor.isPartitionUptoDate(p, hTable, hDatabase);
    assertFalse(result3);
  }

  @Test
  public void testDbExtractionThrows() throws Exception {
    // Fetching default now fails; run must carry on to the next database rather than stop.
    when(metastore.getDatabase("default")).thenThrow(new RuntimeException("Test exception"));

    extractDatabases(false);

    // verify that the right number of databases were stored to the DAO
    verify(dao).save((Transaction) any(), databaseCaptor.capture(), anyBoolean());

    // verify that only the other database is stored
    List<HDatabase> allDatabases = databaseCaptor.getAllValues();
    // getOnlyElement fails if more than one database was captured, confirming default was skipped
    // entirely.
    HDatabase filteredDB = Iterables.getOnlyElement(allDatabases);
    Assert.assertEquals(hiveIdGenerator.generateDbIdentity(source, "filteredDb"),
        filteredDB.getIdentity());
    Assert.assertEquals(source.getId(), filteredDB.getSourceId());
    Assert.assertEquals("filteredDb", filteredDB.getOriginalName());
    Assert.assertEquals("filtered database", filteredDB.getOriginalDescription());
    Assert.assertEquals("hdfs://test:8020/user/test", filteredDB.getFileSystemPath());
    Assert.assertEquals(ImmutableMap.of("param1", "paramValue"),
        filteredDB.getParams());
  }
}
