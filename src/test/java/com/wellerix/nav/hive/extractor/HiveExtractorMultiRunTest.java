/*
 * Drives HiveExtractor through repeated runs against a mocked Hive metastore client and a mocked
 * HiveExtractorDao, then uses Mockito captors to check what the runs saved or persisted between
 * them. setUp builds a fresh extractor for each test from the inherited entity and relation
 * managers, options and state store, with a real HiveIdGenerator and a stubbed sequence generator.
 * The entity manager reports every identity as unknown, and queries return nothing unless a test
 * stubs otherwise. Each test stubs the metastore, runs the extractor, changes the stubbed table
 * and runs the same extractor again, so later runs follow earlier ones.
 */
package com.wellerix.nav.hive.extractor;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyCollectionOf;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.BaseTest;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.SourceIdGenerator;
import com.wellerix.nav.core.model.SourceType;
import com.wellerix.nav.extract.BaseExtractorTest;
import com.wellerix.nav.extract.ClusterIdBasedSourceIdGenerator;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.persist.solr.filter.Filter;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Table;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Captor;
import org.mockito.Mock;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class HiveExtractorMultiRunTest extends BaseExtractorTest {

  @Mock private HiveMetaStoreClient metastore;
  @Mock private SequenceGenerator sequenceGenerator;
  /**
   * Real generator handed to the extractor through its context, so identities computed by
   * generateColIdentity match the ones the extractor derives for the same columns.
   */
  private HiveIdGenerator hiveIdGenerator = new HiveIdGenerator();
  /**
   * Built once per class in initialize. Both sources share the cluster names and id generator and
   * differ only in name, URL and source type.
   */
  private static Source source;
  private static Source hdfsSource;

  private HiveExtractor extractor;

  @Mock private HiveExtractorDao dao;

  /**
   * Gathers every table or view passed to dao.save, in call order across all runs of a test.
   */
  @Captor private ArgumentCaptor<NamedColumnSet> tableOrViewCaptor;
  /**
   * Gathers the column list of each save; getValue returns the list from the last save.
   */
  @Captor private ArgumentCaptor<List<HColumn>> colCaptor;
  /**
   * Gathers columns passed to em.persist together with true, which the test treats as the deleted
   * columns.
   */
  @Captor private ArgumentCaptor<HColumn> deletedColCaptor;

  @BeforeClass
  public static void initialize() {
    SourceIdGenerator sourceIdGenerator = new ClusterIdBasedSourceIdGenerator();
    source = new Source(getNextId(),  "cluster1", "clusterUuid", "hive1",
        "thrift://test:9093", SourceType.HIVE, sourceIdGenerator);
    hdfsSource = new Source(getNextId(),  "cluster1", "clusterUuid", "hdfs1",
        "hdfs://test:8020", SourceType.HDFS, sourceIdGenerator);
  }

  @Before
  public void setUp() throws IOException {
    // Both id sequences draw from BaseTest.getNextId, the same counter used for the sources, so
    // each element and relation gets a new id.
    when(sequenceGenerator.getNextElementId()).thenAnswer(new Answer<Long>() {
      @Override
      public Long answer(InvocationOnMock invocation) throws Throwable {
        return BaseTest.getNextId();
      }
    });
    when(sequenceGenerator.getNextRelationId()).thenAnswer(new Answer<Long>() {
      @Override
      public Long answer(InvocationOnMock invocation) throws Throwable {
        return BaseTest.getNextId();
      }
    });

    // Rebuilt before every test method, so nothing held by the extractor carries over from one
    // test to the next.
    extractor = new HiveExtractor(new HiveExtractorContext(null, source, hdfsSource,
        null, emf, rmf, options, hiveIdGenerator, sequenceGenerator,
        new EntityFilters((String) null), stateStore, genericExtractorRunId, new NavSchedulerState(),
        new HiveCounters()));
    // By default no entity exists yet, so everything extracted looks new; tests override this for
    // chosen identities.
    when(em.findById(anyString())).thenReturn(Optional.<Entity>absent());
    Iterable<? extends Entity> entities = Collections.emptyList();
    Iterable<? extends Relation> relations = Collections.emptySet();
    // Empty results for queries, path lookups and getLPRelation keep the extractor from finding
    // earlier entities or relations unless a test stubs them.
    doReturn(entities).when(em).query(any(Filter.class));
    doReturn(entities).when(dao).getEntityByPath(eq(em), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(eq(rm), any(NamedColumnSet.class), anyString());
  }

  @Test
  public void testTableExtraction() throws Exception {
    when(metastore.getAllDatabases()).thenReturn(ImmutableList.<String>of("default"));
    when(metastore.getDatabase("default")).thenReturn(new Database("default",
        "default database", "hdfs://test:8020/user/test", null));
    when(metastore.getAllTables("default")).thenReturn(ImmutableList.<String>of("table1"));
    // Metastore Table arguments in order: name, database, owner, create time 123, last access 456,
    // retention 1, storage descriptor, no partition keys, then no parameters, no view text and the
    // managed type.
    when(metastore.getTable("default", "table1")).thenReturn(new Table("table1", "default",
        "navigator", 123, 456, 1, HiveExtractorTestHelper.generateSD("test"),
        Collections.<FieldSchema>emptyList(), null, null, null, TableType.MANAGED_TABLE.name()));

    // First run: table1 is a plain managed table.
    extractor.run(metastore, dao);

    // View creation
    when(metastore.getTable("default", "table1")).thenReturn(
        new Table("table1", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("view"), null,
            null, "Select testCol1, testCol2 from table2 where testCol1=1234",
            null, TableType.VIRTUAL_VIEW.name()));
    // table2 is never listed by getAllTables; it is stubbed because the view's query text selects
    // from it.
    when(metastore.getTable("default", "table2")).thenReturn(
        new Table("table2", "default", "navigator", 123, 456, 1,
            HiveExtractorTestHelper.generateSD("test"), Collections.<FieldSchema>emptyList(), null,
            null, null,  TableType.MANAGED_TABLE.name()));
    // The first run's two column identities are stubbed as existing entities, so the second run
    // can look them up and persist them once table1 has become a view with other columns.
    String col1Identity = generateColIdentity("testCol1");
    when(em.findById(col1Identity)).thenReturn(Optional.<Entity>of(
        new HColumn(col1Identity, 2l, source.getId())));
    String col2Identity = generateColIdentity("testCol2");
    when(em.findById(col2Identity)).thenReturn(Optional.<Entity>of(
    new HColumn(col2Identity, 3l, source.getId())));

    // Second run on the same extractor, now seeing table1 as a view.
    extractor.run(metastore, dao);

    // Verify creation of the table and view
    verify(dao, times(3)).save(any(Transaction.class), tableOrViewCaptor.capture(),
        anyCollectionOf(HPartition.class), colCaptor.capture());
    // Three saves over both runs: index 0 is the first run's table and index 2 the view, while
    // index 1 is not asserted.
    List<NamedColumnSet> tableOrViews = tableOrViewCaptor.getAllValues();
    Assert.assertEquals(EntityType.TABLE, tableOrViews.get(0).getType());
    Assert.assertEquals(EntityType.VIEW, tableOrViews.get(2).getType());
    // getValue yields the column list of the last save, the view's, whose names come from the
    // "view" storage descriptor.
    List<HColumn> columns = colCaptor.getValue();
    Assert.assertEquals("viewCol1", columns.get(0).getOriginalName());
    Assert.assertEquals("viewCol2", columns.get(1).getOriginalName());
    // Exactly two persists with true: the two old table columns that the view's columns replaced.
    verify(em, times(2)).persist(deletedColCaptor.capture(), eq(true));
    // Collected in call order; the assertion below compares them as sets, so either persist order
    // passes.
    List<HColumn> deletedCols = deletedColCaptor.getAllValues();
    // Verify that the correct columns are being deleted
    Assert.assertEquals(ImmutableSet.of(col1Identity, col2Identity),
        ImmutableSet.of(deletedCols.get(0).getIdentity(), deletedCols.get(1).getIdentity()));
  }

  @Test
  public void testTableParameters() throws Exception {
    when(metastore.getAllDatabases()).thenReturn(ImmutableList.<String>of("default"));
    when(metastore.getDatabase("default")).thenReturn(new Database("default",
            "default database", "hdfs://test:8020/user/test", null));
    // One Table instance is kept and mutated between runs, so each later stub returns the same
    // object carrying new parameters.
    Table table = new Table("table1", "default",
            "navigator", 123, 456, 1, HiveExtractorTestHelper.generateSD("test"),
            Collections.<FieldSchema>emptyList(), null, null, null, TableType.MANAGED_TABLE.name());
    when(metastore.getAllTables("default")).thenReturn(ImmutableList.<String>of("table1"));
    when(metastore.getTable("default", "table1")).thenReturn(table);

    // First run saves table1 because it is new.
    extractor.run(metastore, dao);
    // change the table to have parameters
    // but not "last_modified_time" since it goes to the HTable "lastModified" field
    table.setParameters(ImmutableMap.of("paramKey1", "paramValue1"));
    when(metastore.getTable("default", "table1")).thenReturn(table);
    extractor.run(metastore, dao);

    // Two runs so far, and both must have saved: the first because the table is new, the second
    // because its parameters changed.
    int extractorRun = 2;

    // verify counts all saves since setUp, so the expected count grows with each run. The captor
    // keeps appending on every verify, so the code reads its last value, which is the latest save.
    verify(dao, times(extractorRun)).save(any(Transaction.class), tableOrViewCaptor.capture(),
            anyCollectionOf(HPartition.class), anyCollectionOf(HColumn.class));
    List<NamedColumnSet> tables = tableOrViewCaptor.getAllValues();
    HTable hTable = (HTable) tables.get(tables.size() - 1);
    // No last_modified_time parameter yet, so both modification fields stay null and paramKey1
    // passes through to the technical properties unchanged.
    Assert.assertEquals(null, hTable.getLastModified());
    Assert.assertEquals(null, hTable.getLastModifiedBy());
    Assert.assertEquals(ImmutableMap.of("paramKey1", "paramValue1"),
            hTable.getTechnicalProperties());

    // change the table to have "last_modified_time"
    table.setParameters(ImmutableMap.of("last_modified_time", "1", "last_modified_by", "root",
            "paramKey2", "paramValue2"));
    when(metastore.getTable("default", "table1")).thenReturn(table);
    // Third run with changed parameters, which must add a third save.
    extractor.run(metastore, dao);
    extractorRun++;

    verify(dao, times(extractorRun)).save(any(Transaction.class), tableOrViewCaptor.capture(),
            anyCollectionOf(HPartition.class), anyCollectionOf(HColumn.class));
    tables = tableOrViewCaptor.getAllValues();
    hTable = (HTable) tables.get(tables.size() - 1);
    // last_modified_time "1" is read as seconds: 1 s becomes Instant(1000) in milliseconds, and
    // last_modified_by fills lastModifiedBy.
    Assert.assertEquals(new Instant(1000), hTable.getLastModified());
    Assert.assertEquals("root", hTable.getLastModifiedBy());
    // As you can see below, "last_modified_time" got moved to the "lastModified" field
    Assert.assertEquals(ImmutableMap.of("paramKey2", "paramValue2"),
            hTable.getTechnicalProperties());
  }

  /**
   * Builds the identity the extractor derives for a column of default.table1 under the hive
   * source, used to stub findById for that column.
   */
  private String generateColIdentity(String colName) {
    return hiveIdGenerator.generateColumnIdentity(source.getIdentity(), "default", "table1",
        colName);
  }

}
