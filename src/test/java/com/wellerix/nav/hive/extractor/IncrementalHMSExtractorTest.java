/*
 * Drives the incremental metastore extractor through a sequence of runs against a mocked
 * metastore, entity manager and DAO, checking what each run saves and how the extractor's tracked
 * entity state changes. The change helpers keep in-memory maps of databases, tables and
 * partitions, re-stub the metastore and findById lookups from those maps, and append one
 * notification event to a shared list. Each of them then calls setupNotificationCall so the
 * notification stubs match the enlarged list. Before each run the DAO and captors are reset and
 * the default DAO replies restored, so verify counts and captured values cover only that run. The
 * single test runs its phases in a fixed order, and later phases reuse entities captured by
 * earlier ones.
 */
package com.wellerix.nav.hive.extractor;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyListOf;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
import com.wellerix.nav.hive.model.HPartition;
import com.wellerix.nav.hive.model.HTable;
import com.wellerix.nav.hive.model.NamedColumnSet;
import com.wellerix.nav.persist.ElementManager;
import com.wellerix.nav.persist.RelationManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.scheduler.NavSchedulerState;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.CurrentNotificationEventId;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.api.NotificationEventResponse;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests whether the incremental HMS extractor processes notification events for
 * create/alter/drop on DB/TABLE/PARTITION correctly, using a mocked metastore and DAO.
 */
public class IncrementalHMSExtractorTest extends HiveExtractorTestBase {
  // Local model of what the metastore contains. These states are used as return values
  // for the metastore and DAO stubbings, so that the same call gets consistent replies,
  // and changing them makes subsequent stubbings return different data.

  private final Map<String, Database> databases = Maps.newHashMap();
  /**
   * Keyed by database name, then table name. The outer map keeps insertion order, while each inner
   * per-database map is a plain HashMap, so getAllTables stubs list table names in no fixed order.
   */
  private final Map<String, Map<String, Table>> tables = Maps.newLinkedHashMap();
  /**
   * Keyed by the Table object itself, so lookups depend on Table's equals and hashCode. The same
   * table instance used in addPartition must be passed to dropPartition to reach the same inner
   * map.
   */
  private final Map<Table, Map<String, Partition>> partitions = Maps.newHashMap();
  /**
   * Builds every notification event the change helpers append to the shared list.
   */
  private final NotificationEventHelper eventHelper = new NotificationEventHelper();

  /**
   * A mutable list of events; an event is pushed there when a DB/TABLE/PART
   * entity changes.
   */
  private final List<NotificationEvent> events = new ArrayList<NotificationEvent>();

  /**
   * Must run again after every change to the events list, because each call replaces the earlier
   * stubs with ones built from the current list. With an empty list the current id is -1 and the
   * loop stubs nothing, so a run sees no new events.
   */
  private void setupNotificationCall() throws Exception {
    // Stub the full event list and the id of the latest event.
    Mockito.when(metastore.getNextNotification(-1, -1, null))
      .thenReturn(new NotificationEventResponse(events));
    // Stubs as though each event's id equals its list position. With three events the current id
    // is 2.
    Mockito.when(metastore.getCurrentNotificationEventId())
      .thenReturn(new CurrentNotificationEventId(events.size() - 1));

    // For every known event id, return all events that come after it.
    for (long i = 0; i < events.size(); i = i + 1) {
      // For three events, id 0 returns events 1 and 2, and id 2 returns an empty list. The sublist
      // is copied into a new ArrayList because a subList view fails once the backing list is later
      // modified. Only the page size of 10000 and a null filter match these stubs.
      Mockito.when(metastore.getNextNotification(i, 10000, null)).thenReturn(
        new NotificationEventResponse(new ArrayList(
          events.subList((int)i + 1, events.size()))));
    }
  }

  /**
   * Database identities are built from the source object, whereas table identities below use the
   * source's identity string; both follow the generator calls the assertions use.
   */
  private String getIdentity(Database database) {
    return hiveIdGenerator.generateDbIdentity(source, database.getName());
  }

  private String getIdentity(Table table) {
    return hiveIdGenerator.generateTableIdentity(source.getIdentity(),
      table.getDbName(), table.getTableName());
  }

  /**
   * Registers the database in the local model, makes getDatabase and getAllDatabases reflect it,
   * and makes findById return an existing HDatabase with a fresh id for its identity. It then
   * appends a CREATE_DATABASE event carrying only the database name.
   */
  private void createDatabase(Database database) throws Exception {
    databases.put(database.getName(), database);
    Mockito.when(metastore.getDatabase(database.getName()))
      .thenReturn(database);
    // Copies the key set so the returned list does not change when the map is later modified.
    Mockito.when(metastore.getAllDatabases())
      .thenReturn(new ArrayList<String>(databases.keySet()));

    String databaseIdentity = getIdentity(database);
    Mockito.when(em.findById(databaseIdentity))
      .thenReturn(Optional.of(
          new HDatabase(databaseIdentity, getNextId(), source.getId())));

    events.add(eventHelper.createNotificationEvent(
        "CREATE_DATABASE", database.getName(), null, null));
    setupNotificationCall();
  }

  /**
   * Makes the metastore behave as if the database is gone: getDatabase now throws
   * NoSuchObjectException, and getAllDatabases no longer lists it. A DROP_DATABASE event is then
   * appended.
   */
  private void dropDatabase(Database database) throws Exception {
    databases.remove(database.getName());
    Mockito.when(metastore.getDatabase(database.getName()))
      .thenThrow(NoSuchObjectException.class);
    Mockito.when(metastore.getAllDatabases())
      .thenReturn(new ArrayList<String>(databases.keySet()));

    String databaseIdentity = getIdentity(database);

    events.add(eventHelper.createNotificationEvent(
        "DROP_DATABASE", database.getName(), null, null));
    setupNotificationCall();
  }

  /**
   * Creates the per-database table map on first use, then stubs getAllTables and getTable from it.
   * findById returns an existing HTable for the table's identity before the CREATE_TABLE event is
   * appended.
   */
  private void createTable(Table table) throws Exception {
    Map<String, Table> tableMap = tables.get(table.getDbName());
    if (tableMap == null) {
      tableMap = Maps.newHashMap();
      tables.put(table.getDbName(), tableMap);
    }
    tableMap.put(table.getTableName(), table);

    Mockito.when(metastore.getAllTables(table.getDbName()))
      .thenReturn(new ArrayList<String>(tableMap.keySet()));
    Mockito.when(metastore.getTable(table.getDbName(), table.getTableName()))
      .thenReturn(table);

    String tableIdentity = getIdentity(table);
    Mockito.when(em.findById(tableIdentity)).thenReturn(
      Optional.of(new HTable(tableIdentity, getNextId(), source.getId())));

    events.add(eventHelper.createNotificationEvent(
        "CREATE_TABLE", table.getDbName(), table.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * Removes the table from the local model, makes getTable throw NoSuchObjectException, and
   * appends a DROP_TABLE event. getAllTables is re-stubbed from the remaining names.
   */
  private void dropTable(Table table) throws Exception {
    Map<String, Table> tableMap = tables.get(table.getDbName());
    if (tableMap != null) {
      tableMap.remove(table.getTableName());
    }

    Mockito.when(metastore.getAllTables(table.getDbName()))
      .thenReturn(new ArrayList<String>(tableMap.keySet()));
    Mockito.when(metastore.getTable(table.getDbName(), table.getTableName()))
      .thenThrow(NoSuchObjectException.class);

    String tableIdentity = getIdentity(table);
    events.add(eventHelper.createNotificationEvent(
        "DROP_TABLE", table.getDbName(), table.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * Replaces the stored table object under the same name, so getTable returns the new definition.
   * Unlike createTable, findById is left as it was, so the table keeps the entity registered at
   * creation.
   */
  private void alterTable(Table table) throws Exception {
    Map<String, Table> tableMap = tables.get(table.getDbName());
    if (tableMap == null) {
      tableMap = Maps.newHashMap();
      tables.put(table.getDbName(), tableMap);
    }

    // If the alter table command is issued when we have not created the table earlier
    // in this test case, then it's a failure in this testing framework, not Navigator.
    tableMap.put(table.getTableName(), table);

    Mockito.when(metastore.getAllTables(table.getDbName()))
      .thenReturn(new ArrayList<String>(tableMap.keySet()));
    Mockito.when(metastore.getTable(table.getDbName(), table.getTableName()))
      .thenReturn(table);

    String tableIdentity = getIdentity(table);
    events.add(eventHelper.createNotificationEvent(
        "ALTER_TABLE", table.getDbName(), table.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * The inner map keeps insertion order so that listPartitionNames and getPartitionsByNames return
   * names and partitions in matching order.
   */
  private void addPartition(Table owner, String partitionName, Partition partition)
      throws Exception {
    Map<String, Partition> partitionMap = partitions.get(owner);
    if (partitionMap == null) {
      partitionMap = Maps.newLinkedHashMap();
      partitions.put(owner, partitionMap);
    }
    partitionMap.put(partitionName, partition);

    // Stubbed only for a max-parts argument of (short) 0; calls with any other limit fall back to
    // Mockito's default reply.
    Mockito.when(metastore.listPartitionNames(
      owner.getDbName(), owner.getTableName(), (short) 0))
      .thenReturn(new ArrayList<String>(partitionMap.keySet()));
    // Matches only when the extractor asks for exactly these names in this order, as the stub
    // compares lists by equality. With two partitions and a batch size of 5, one batch covers both
    // names, e.g. [part1, part2].
    Mockito.when(metastore.getPartitionsByNames(
      owner.getDbName(), owner.getTableName(),
      new ArrayList<String>(partitionMap.keySet())))
      .thenReturn(new ArrayList<Partition>(partitionMap.values()));

    String partitionIdentity = hiveIdGenerator.generatePartitionIdentity(
      source, owner.getDbName(), owner.getTableName(), partitionName);

    // Return an existing entity for this partition identity instead of the default absent.
    Mockito.when(em.findById(partitionIdentity)).thenReturn
        (Optional.of(new HPartition(partitionIdentity, getNextId(), source.getId())));

    // The ADD_PARTITION event names only the database and table and carries no partition name.
    events.add(eventHelper.createNotificationEvent(
        "ADD_PARTITION", owner.getDbName(), owner.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * Mirrors addPartition: the remaining names and partitions are re-stubbed and a DROP_PARTITION
   * event naming only the database and table is appended.
   */
  private void dropPartition(Table owner, String partitionName) throws Exception {
    Map<String, Partition> partitionMap = partitions.get(owner);
    if (partitionMap != null) {
      partitionMap.remove(partitionName);
    }

    Mockito.when(metastore.listPartitionNames(
      owner.getDbName(), owner.getTableName(), (short) 0))
      .thenReturn(new ArrayList<String>(partitionMap.keySet()));
    Mockito.when(metastore.getPartitionsByNames(
      owner.getDbName(), owner.getTableName(),
      new ArrayList<String>(partitionMap.keySet())))
      .thenReturn(new ArrayList<Partition>(partitionMap.values()));

    String partitionIdentity = hiveIdGenerator.generatePartitionIdentity(
        source, owner.getDbName(), owner.getTableName(), partitionName);
    events.add(eventHelper.createNotificationEvent(
        "DROP_PARTITION", owner.getDbName(), owner.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * Mockito.reset clears both the DAO's stubs and its recorded calls, so each phase's verify
   * counts start from zero. Captured values are cleared alongside, so get(0) and getValue in the
   * next phase read only that phase's saves.
   */
  private void resetMockDaoAndCaptors() {
    Mockito.reset(dao);

    databaseCaptor.getAllValues().clear();
    tableCaptor.getAllValues().clear();
    tableOrViewCaptor.getAllValues().clear();
    partCaptor.getAllValues().clear();
    colCaptor.getAllValues().clear();
    relCaptor.getAllValues().clear();

    // These default settings affect all places that we don't have an override stubbing.
    Iterable<? extends Entity> entities = Collections.emptySet();
    Iterable<? extends Relation> relations = Collections.emptySet();
    // Re-added after every reset because reset wipes them. doReturn is used because it sidesteps
    // the compile-time return-type check that when(...).thenReturn applies to these wildcard
    // iterable types.
    doReturn(entities).when(dao).getEntityByPath((ElementManager) any(ElementManager.class),
      anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation((RelationManager) any(RelationManager.class),
      (NamedColumnSet) any(NamedColumnSet.class), anyString());
    // An absent relation tells the extractor no existing relation is stored between the two ids.
    doReturn(Optional.absent()).when(dao).getRelation(anyLong(), anyLong(),
      (Relation.RelationshipType) any(Relation.RelationshipType.class),
      (RelationManager) any(RelationManager.class));
  }

  /**
   * Checks the identity, source id, description, location and parameters of the saved database
   * against the metastore database it was built from.
   */
  private void assertDatabaseEquals(Database metastoreDatabase, HDatabase extractedDatabase) {
    String metastoreDbIdentity = hiveIdGenerator
        .generateDbIdentity(source, metastoreDatabase.getName());
    // Assertion - Identity
    Assert.assertEquals(metastoreDbIdentity, extractedDatabase.getIdentity());
    // Assertion - Source ID
    Assert.assertEquals(source.getId(), extractedDatabase.getSourceId());
    // Assertion - Description & location & parameters
    Assert.assertEquals(metastoreDatabase.getDescription(),
                        extractedDatabase.getOriginalDescription());
    Assert.assertEquals(metastoreDatabase.getLocationUri(),
                        extractedDatabase.getFileSystemPath());
    Assert.assertEquals(metastoreDatabase.getParameters(),
                        extractedDatabase.getParams());
  }

  /**
   * Checks the saved table's identity, source id, storage descriptor fields, serde name and
   * library, and owner against the metastore table.
   */
  private void assertTableEquals(Table metastoreTable, HTable extractedTable) {
    String metastoreTableIdentity = hiveIdGenerator
        .generateTableIdentity(source.getIdentity(), metastoreTable.getDbName(),
                               metastoreTable.getTableName());
    // Assertion - Identity
    Assert.assertEquals(metastoreTableIdentity, extractedTable.getIdentity());
    // Assertion - Source ID
    Assert.assertEquals(source.getId(), extractedTable.getSourceId());

    StorageDescriptor metastoreSd = metastoreTable.getSd();
    // Assertion - InputFormat
    Assert.assertEquals(metastoreSd.getInputFormat(),
                        extractedTable.getInputFormat());
    // Assertion - OutputFormat
    Assert.assertEquals(metastoreSd.getOutputFormat(),
                        extractedTable.getOutputFormat());
    // Assertion - IsCompressed
    Assert.assertEquals(Boolean.valueOf(metastoreSd.isCompressed()), extractedTable.isCompressed());
    // Assertion - FileSystemPath (location & paths)
    Assert.assertEquals(metastoreSd.getLocation(), extractedTable.getFileSystemPath());
    // Assertion - SerDe Info (name & serialization lib)
    Assert.assertEquals(metastoreSd.getSerdeInfo().getName(),
                        extractedTable.getSerdeName());
    Assert.assertEquals(metastoreSd.getSerdeInfo().getSerializationLib(),
                        extractedTable.getSerdeLibName());
    // Assertion - owner
    Assert.assertEquals(metastoreTable.getOwner(), extractedTable.getOwner());
  }

  /**
   * Runs before the test and sets the defaults the helpers build on.
   */
  @Before
  public void setUp() throws Exception {
    // The same generator instance is given to the extractor and used by the helpers, so identities
    // computed here match those the extractor produces.
    hiveIdGenerator = new HiveIdGenerator();
    // Partitions are processed in batches of 5.
    Mockito.when(options.getExtractorHivePartBatchSize()).thenReturn(5);
    // By default, all findById calls return absent.
    Mockito.when(em.findById(anyString())).thenReturn(Optional.absent());
  }

  /**
   * Returns the entries of left whose keys are absent from right, keeping left's values. For
   * example, after {a, b, c} minus before {a} gives {b, c}. The result is a HashMap, so the order
   * of its values is unspecified.
   */
  private Map<String, AbstractHiveExtractorState.HiveEntity> subtractMap(
      Map<String, AbstractHiveExtractorState.HiveEntity> left,
      Map<String, AbstractHiveExtractorState.HiveEntity> right) {
    Map<String, AbstractHiveExtractorState.HiveEntity> difference =
        Maps.newHashMap(left);
    for (String key : right.keySet()) {
      difference.remove(key);
    }
    return difference;
  }

  /**
   * Run a test scenario, including database/table/partition creation/deletion/alteration.
   */
  @Test
  public void testIncrementalHMSExtractorSanity() throws Exception {
    // The context gets nulls for some arguments and the mocked factories, options and state store
    // from the base class. The same extractor is reused across all runs, so its state carries over
    // between phases.
    IncrementalHMSExtractor extractor = new IncrementalHMSExtractor(
      new HiveExtractorContext(null, source, hdfsSource, null, emf, rmf, options,
        hiveIdGenerator, sequenceGenerator, new EntityFilters((String) null), stateStore,
        genericExtractorRunId, new NavSchedulerState(), new HiveCounters()));

    // The first run, with no events, sets up the initial state; the subsequent
    // runs process the added events.
    setupNotificationCall();
    // With no events, the stubs give a current id of -1 and an empty full list, so this run only
    // establishes the starting point.
    extractor.run(metastore, dao);

    // Basic tests that create/drop DB/TABLE/PARTITION in a sequential fashion
    resetMockDaoAndCaptors();
    Database db1 = new Database(
      "db1", "db1", "hdfs://test:1000/user/test1",
      ImmutableMap.of("paramKey", "paramValue"));
    Database db2 = new Database(
      "db2", "db2", "hdfs://test:1000/user/test2",
      ImmutableMap.of("paramKey", "paramValue"));
    createDatabase(db1);
    createDatabase(db2);
    extractor.run(metastore, dao);

    // Capture created/updated all entities and compare them with the ones we submit
    // to the extractor via mocks.
    verify(dao, Mockito.times(2)).save((Transaction) any(Transaction.class),
      databaseCaptor.capture(), anyBoolean());
    // get(0) is expected to be db1 and get(1) db2, following the order of their CREATE_DATABASE
    // events.
    List<HDatabase> databases = databaseCaptor.getAllValues();
    HDatabase savedDb1 = databases.get(0);
    HDatabase savedDb2 = databases.get(1);
    assertDatabaseEquals(db1, savedDb1);
    assertDatabaseEquals(db2, savedDb2);

    resetMockDaoAndCaptors();
    Table tableInDb1 = new Table("table1InDb1", db1.getName(), "navigator", 123, 456, 1,
      HiveExtractorTestHelper.generateSD("test1"), Lists.newArrayList(), null, null, null,
      TableType.MANAGED_TABLE.name());
    Table tableInDb2 = new Table("table1InDb2", db2.getName(), "navigator", 123, 456, 1,
      HiveExtractorTestHelper.generateSD("test2"), Lists.newArrayList(), null, null, null,
      TableType.MANAGED_TABLE.name());
    createTable(tableInDb1);
    createTable(tableInDb2);
    // Two CREATE_TABLE events should produce one table save each, and no database saves.
    extractor.run(metastore, dao);
    verify(dao, Mockito.times(2)).save((Transaction) any(Transaction.class),
      tableCaptor.capture(), partCaptor.capture(), colCaptor.capture());
    Mockito.verify(dao, never()).save((Transaction) any(Transaction.class),
      any(HDatabase.class), anyBoolean());
    List<HTable> tables = tableCaptor.getAllValues();
    HTable savedTableInDb1 = tables.get(0);
    HTable savedTableInDb2 = tables.get(1);
    assertTableEquals(tableInDb1, savedTableInDb1);
    assertTableEquals(tableInDb2, savedTableInDb2);
    // getValue returns the last captured column list, which comes from the second save and so
    // belongs to tableInDb2. It is kept to stub getAllChildren in the alter phase.
    List<HColumn> savedColumnsFromTableInDb2 = colCaptor.getValue();

    resetMockDaoAndCaptors();
    Partition partition1 = new Partition(
        Arrays.asList("a", "b"), tableInDb1.getDbName(), tableInDb1.getTableName(), 1, 2,
        HiveExtractorTestHelper.generateSD("tbl1_part1"),
        ImmutableMap.of("k1", "v1"));
    Partition partition2 = new Partition(
        Arrays.asList("c", "d"), tableInDb1.getDbName(), tableInDb1.getTableName(), 1, 2,
        HiveExtractorTestHelper.generateSD("tbl1_part2"),
        ImmutableMap.of("k2", "v2"));
    addPartition(tableInDb1, "part1", partition1);
    addPartition(tableInDb1, "part2", partition2);
    // A copy is taken because the state's own map may change during the run; the same applies to
    // every snapshot below.
    Map<String, AbstractHiveExtractorState.HiveEntity> beforeEntities
        = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);
    Map<String, AbstractHiveExtractorState.HiveEntity> afterEntities
        = Maps.newHashMap(extractor.state.getEntities());
    Map<String, AbstractHiveExtractorState.HiveEntity> difference
        = subtractMap(afterEntities, beforeEntities);
    // Only the two new partitions should appear in the state. Both elements are checked because
    // the difference has no fixed order.
    Assert.assertEquals(2, difference.size());
    List<AbstractHiveExtractorState.HiveEntity> partitions
        = new ArrayList<AbstractHiveExtractorState.HiveEntity>(difference.values());
    Assert.assertEquals(AbstractHiveExtractorState.HiveEntityType.PARTITION,
                        partitions.get(0).type);
    Assert.assertEquals(AbstractHiveExtractorState.HiveEntityType.PARTITION,
                        partitions.get(1).type);

    // Both ADD_PARTITION events belong to the same table, so a single table save is expected,
    // carrying the partition list captured below.
    verify(dao, Mockito.times(1)).save((Transaction) any(Transaction.class),
      tableCaptor.capture(), partCaptor.capture(), colCaptor.capture());
    List<HPartition> savedPartitionsOnTable1 = partCaptor.getValue();

    // Delete a partition from an existing table (tableInDb1) in the metastore

    resetMockDaoAndCaptors();
    // Makes the DAO report the previously saved partitions as the table's existing children, so
    // the run can compare them with the one partition still in the metastore.
    doReturn(savedPartitionsOnTable1).when(dao).getAllChildren(em, savedTableInDb1.getId(),
      Collections.singletonList("identity"));
    dropPartition(tableInDb1, "part1");
    beforeEntities = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);
    afterEntities = Maps.newHashMap(extractor.state.getEntities());
    // The operands are reversed here because the run is expected to remove an entry: one partition
    // leaves the state and nothing is saved.
    difference = subtractMap(beforeEntities, afterEntities);
    Assert.assertEquals(1, difference.size());
    Assert.assertEquals(AbstractHiveExtractorState.HiveEntityType.PARTITION,
        difference.values().iterator().next().type);
    Mockito.verify(dao, Mockito.never()).save((Transaction) any(Transaction.class),
        any(NamedColumnSet.class), anyListOf(HPartition.class),
        anyListOf(HColumn.class));

    // Alter an existing table (table1InDb2 in db2) in the metastore
    resetMockDaoAndCaptors();
    // Supplies the columns saved when the table was created as its existing children, so the run
    // can compare them with the altered definition.
    doReturn(savedColumnsFromTableInDb2).when(dao).getAllChildren(em, savedTableInDb2.getId(),
        Collections.singletonList("identity"));
    Table alteredTableInDb2 = new Table("table1InDb2", db2.getName(), "navigator", 123, 456, 1,
        HiveExtractorTestHelper.generateSD("new"), Lists.newArrayList(), null, null, null,
        TableType.MANAGED_TABLE.name());
    alterTable(alteredTableInDb2);
    beforeEntities = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);
    // Verify if there's new entities
    afterEntities = Maps.newHashMap(extractor.state.getEntities());
    difference = subtractMap(afterEntities, beforeEntities);
    List<AbstractHiveExtractorState.HiveEntity> newEntities
        = new ArrayList<AbstractHiveExtractorState.HiveEntity>(difference.values());
    // The assertions require the run to add two entries to the state, both columns.
    Assert.assertEquals(2, newEntities.size());
    Assert.assertEquals(AbstractHiveExtractorState.HiveEntityType.COLUMN,
        newEntities.get(0).type);
    Assert.assertEquals(AbstractHiveExtractorState.HiveEntityType.COLUMN,
        newEntities.get(1).type);

    // Verify if there's deleted entities, which are actually original entities here
    difference = subtractMap(beforeEntities, afterEntities);
    List<String> originalColumnIdentities = Arrays.asList(
      savedColumnsFromTableInDb2.get(0).getIdentity(),
      savedColumnsFromTableInDb2.get(1).getIdentity());
    // The removed keys must equal the identities of the two original columns, compared as
    // collections regardless of order.
    Assert.assertTrue(CollectionUtils.isEqualCollection(
      originalColumnIdentities, difference.keySet()));

    Mockito.verify(dao, Mockito.times(1)).save((Transaction) any(Transaction.class),
        tableCaptor.capture(), partCaptor.capture(), colCaptor.capture());

    // Drop a database (db2) in the metastore, which should also remove
    // table1InDb2 and its 2 columns.
    List<HColumn> columnsInTableInDb2 = colCaptor.getValue();
    // The columns saved by the alter run are read from the captor before this reset, because the
    // reset clears the captured values.
    resetMockDaoAndCaptors();
    // Lets the run find the stored table under db2 and, through getAllChildren, that table's
    // columns, so the drop can reach every child.
    doReturn(Collections.singletonList(savedTableInDb2)).when(dao)
        .getTablesAndViewsForDatabase(rm, em, savedDb2);
    doReturn(columnsInTableInDb2).when(dao).getAllChildren(em, savedTableInDb2.getId(),
        Collections.singletonList("identity"));
    dropDatabase(db2);
    beforeEntities = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);
    afterEntities = Maps.newHashMap(extractor.state.getEntities());
    difference = subtractMap(beforeEntities, afterEntities);
    Mockito.verify(dao, never()).save((Transaction) any(Transaction.class),
        any(NamedColumnSet.class), anyListOf(HPartition.class),
        anyListOf(HColumn.class));
    Mockito.verify(dao, never()).save((Transaction) any(Transaction.class),
        any(HDatabase.class), anyBoolean());
    List<String> expectedDeletedEntityIdentities = Arrays.asList(savedDb2.getIdentity(),
        savedTableInDb2.getIdentity(), columnsInTableInDb2.get(0).getIdentity(),
        columnsInTableInDb2.get(1).getIdentity());

    // The run must remove exactly the database, its table and the two columns from the state,
    // compared regardless of order.
    Assert.assertTrue(CollectionUtils.isEqualCollection(expectedDeletedEntityIdentities,
        difference.keySet()));
  }
}
