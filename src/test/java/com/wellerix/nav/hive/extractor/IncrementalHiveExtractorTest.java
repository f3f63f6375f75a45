/*
 * Drives one IncrementalHiveExtractor through a series of runs against a mocked metastore, with
 * simulated metastore changes before each run. The helper methods keep in-memory maps of
 * databases, tables and partitions and re-stub the metastore lookups to match them. They also
 * append a matching notification event and re-stub getNextNotification, so each run sees only the
 * events after the position it asks from. Between runs resetResult wipes the dao mock and the
 * captors, so the dao stubs are declared again before the next change. Each phase then checks
 * either the dao save calls or the change in extractor.state entities.
 */
package com.wellerix.nav.hive.extractor;

import static com.google.common.base.Optional.absent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyBoolean;
import static org.mockito.Matchers.anyLong;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;
import com.wellerix.nav.core.model.Relation.RelationshipType;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.hive.HiveExtractorContext;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.hive.model.HDatabase;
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

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.NotificationEvent;
import org.apache.hadoop.hive.metastore.api.NotificationEventResponse;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests incremental hive extraction.
 */
public class IncrementalHiveExtractorTest extends HiveExtractorTestBase {
  /**
   * Databases by name; its key set is what getAllDatabases is stubbed to return after every add or
   * drop.
   */
  private final Map<String, Database> databases = Maps.newHashMap();
  /**
   * Per-database map of table name to Table; an inner map is created on the first addTable or
   * alterTable for that database.
   */
  private final Map<String, Map<String, Table>> tables = Maps.newLinkedHashMap();
  private final NotificationEventHelper eventHelper = new NotificationEventHelper();
  /**
   * Append-only log of simulated events; a list index is the position that setupNotificationCall
   * answers for.
   */
  private final List<NotificationEvent> events = new ArrayList<NotificationEvent>();
  /**
   * Keyed by the owning Table object, so dropPartition and renamePartition must be given the same
   * table earlier passed to addPartition.
   */
  private final Map<Table, Map<String, Partition>> partitions = Maps.newHashMap();
  /**
   * Used only to get the partition columns that partition names and event messages are built from.
   */
  private final HiveExtractorHelper helper = new HiveExtractorHelperImpl();


  /**
   * Stubs getNextNotification for every position i from -1 to events.size()-1 to return the events
   * after index i. With three events, i = -1 returns all three, i = 0 returns the last two and i =
   * 2 returns an empty list. Each helper calls this after appending, so the extractor receives
   * only events it has not yet read. A later stub with the same arguments replaces the earlier
   * one.
   */
  private void setupNotificationCall() throws Exception {
    for (long i = -1L; i < events.size(); i++) {
      // The subList view is copied into a new ArrayList, so each response is a snapshot that later
      // appends to events do not change.
      when(metastore.getNextNotification(i, -1, null)).thenReturn(
          new NotificationEventResponse(new ArrayList<NotificationEvent>(
          events.subList((int)i + 1, events.size()))));
    }
  }

  /**
   * Registers a database: it becomes visible to getDatabase and getAllDatabases, and a
   * CREATE_DATABASE event is queued.
   */
  private void addDatabase(Database database) throws Exception {
    databases.put(database.getName(), database);
    when(metastore.getDatabase(database.getName())).thenReturn(database);
    when(metastore.getAllDatabases()).thenReturn(new ArrayList<String>(
          databases.keySet()));
    events.add(eventHelper.createNotificationEvent(
        "CREATE_DATABASE", database.getName(), null, null));
    setupNotificationCall();
  }

  private void dropDatabase(Database database) throws Exception {
    databases.remove(database.getName());
    // After a drop, looking the database up fails with NoSuchObjectException instead of returning
    // the old object.
    when(metastore.getDatabase(database.getName())).thenThrow(
        NoSuchObjectException.class);
    when(metastore.getAllDatabases()).thenReturn(new ArrayList<String>(
          databases.keySet()));
    events.add(eventHelper.createNotificationEvent(
        "DROP_DATABASE", database.getName(), null, null));
    setupNotificationCall();
  }

  /**
   * Registers a table under its database, stubs getAllTables and getTable to reflect it, and
   * queues a CREATE_TABLE event.
   */
  private void addTable(Table table) throws Exception {
    Map<String, Table> tableMap = tables.get(table.getDbName());
    if (tableMap == null) {
      tableMap = Maps.newHashMap();
      tables.put(table.getDbName(), tableMap);
    }
    tableMap.put(table.getTableName(), table);

    when(metastore.getAllTables(table.getDbName())).thenReturn(
        new ArrayList<String>(tableMap.keySet()));
    when(metastore.getTable(table.getDbName(), table.getTableName())).thenReturn(
        table);
    events.add(eventHelper.createNotificationEvent(
        "CREATE_TABLE", table.getDbName(), table.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * Requires that a table was earlier added to the same database, because the getAllTables stub
   * reads tableMap even when it is null.
   */
  private void dropTable(Table table) throws Exception {
    Map<String, Table> tableMap = tables.get(table.getDbName());
    if (tableMap != null) {
      tableMap.remove(table.getTableName());
    }
    when(metastore.getAllTables(table.getDbName())).thenReturn(
        new ArrayList<String>(tableMap.keySet()));
    // Lookups of the dropped table fail with NoSuchObjectException, so the extractor sees it as
    // gone.
    when(metastore.getTable(table.getDbName(), table.getTableName())).thenThrow(
        NoSuchObjectException.class);
    events.add(eventHelper.createNotificationEvent("DROP_TABLE",
        table.getDbName(), table.getTableName(), null));
    setupNotificationCall();
  }

  /**
   * Same bookkeeping as addTable, but it queues an ALTER_TABLE event carrying msgExtras. The test
   * uses msgExtras to pass the table's previous name under the key "table".
   */
  private void alterTable(Table table, Map<String, Object> msgExtras)
                          throws Exception {
    Map<String, Table> tableMap = tables.get(table.getDbName());
    if (tableMap == null) {
      tableMap = Maps.newHashMap();
      tables.put(table.getDbName(), tableMap);
    }
    tableMap.put(table.getTableName(), table);

    when(metastore.getAllTables(table.getDbName())).thenReturn(
        new ArrayList<String>(tableMap.keySet()));
    when(metastore.getTable(table.getDbName(), table.getTableName())).thenReturn(
        table);
    events.add(eventHelper.createNotificationEvent(
        "ALTER_TABLE", table.getDbName(), table.getTableName(), msgExtras));
    setupNotificationCall();
  }

  /**
   * Registers a partition for a table and stubs the three partition lookups to match the current
   * partition map. It then queues an ADD_PARTITION event whose message lists the partition's
   * column values.
   */
  private void addPartition(Table owner, Partition partition) throws Exception {
    Map<String, Partition> partitionMap = partitions.get(owner);
    Entry<String, Map<String, Object>> partitionName =
        getPartitionNameAndMsg(owner, partition);
    if (partitionMap == null) {
      partitionMap = Maps.newHashMap();
      partitions.put(owner, partitionMap);
    }
    partitionMap.put(partitionName.getKey(), partition);

    // Stubbed only for the max-parts argument (short) 0; a call with any other limit gets
    // Mockito's default answer.
    when(metastore.listPartitionNames(owner.getDbName(), owner.getTableName(),
        (short) 0)).thenReturn(new ArrayList<String>(partitionMap.keySet()));
    // Mockito matches this list argument by equality, so only a request for exactly these names in
    // this key-set order returns the partitions.
    when(metastore.getPartitionsByNames(owner.getDbName(), owner.getTableName(),
        new ArrayList<String>(partitionMap.keySet()))).thenReturn(
            new ArrayList<Partition>(partitionMap.values()));
    when(metastore.getPartition(owner.getDbName(), owner.getTableName(),
        partitionName.getKey())).thenReturn(partition);

    events.add(eventHelper.createNotificationEvent(
        "ADD_PARTITION", owner.getDbName(), owner.getTableName(),
        partitionName.getValue()));
    setupNotificationCall();
  }

  /**
   * Requires an earlier addPartition for the same owner object; otherwise partitionMap is null.
   */
  private void dropPartition(Table owner, Partition partition) throws Exception {
    Map<String, Partition> partitionMap = partitions.get(owner);
    Entry<String, Map<String, Object>> partitionName =
        getPartitionNameAndMsg(owner, partition);
    partitionMap.remove(partitionName.getKey());

    when(metastore.listPartitionNames(owner.getDbName(), owner.getTableName(),
        (short) 0)).thenReturn(new ArrayList<String>(partitionMap.keySet()));
    when(metastore.getPartitionsByNames(owner.getDbName(), owner.getTableName(),
        new ArrayList<String>(partitionMap.keySet()))).thenReturn(
            new ArrayList<Partition>(partitionMap.values()));
    // The dropped partition's name now throws NoSuchObjectException, while the list stubs return
    // only the remaining partitions.
    when(metastore.getPartition(owner.getDbName(), owner.getTableName(),
        partitionName.getKey())).thenThrow(NoSuchObjectException.class);
    events.add(eventHelper.createNotificationEvent(
        "DROP_PARTITION", owner.getDbName(), owner.getTableName(),
        partitionName.getValue()));
    setupNotificationCall();
  }

  /**
   * Replaces original with renamed in the partition map and restubs the lookups: the old name
   * throws and the new name returns renamed. It then queues an ALTER_PARTITION event.
   */
  private void renamePartition(Table owner, Partition original, Partition renamed)
                               throws Exception {
    Map<String, Partition> partitionMap = partitions.get(owner);
    Entry<String, Map<String, Object>> partitionName =
        getPartitionNameAndMsg(owner, original);
    String originalName = partitionName.getKey();
    // Saved before partitionName is reassigned to the renamed partition's entry.
    Map<String, Object> originalPartitionMsg = partitionName.getValue();
    partitionMap.remove(partitionName.getKey());
    partitionName = getPartitionNameAndMsg(owner, renamed);
    partitionMap.put(partitionName.getKey(), renamed);

    when(metastore.listPartitionNames(owner.getDbName(), owner.getTableName(),
        (short) 0)).thenReturn(new ArrayList<String>(partitionMap.keySet()));
    when(metastore.getPartitionsByNames(owner.getDbName(), owner.getTableName(),
        new ArrayList<String>(partitionMap.keySet()))).thenReturn(
            new ArrayList<Partition>(partitionMap.values()));
    when(metastore.getPartition(owner.getDbName(), owner.getTableName(),
        originalName)).thenThrow(NoSuchObjectException.class);
    when(metastore.getPartition(owner.getDbName(), owner.getTableName(),
        partitionName.getKey())).thenReturn(renamed);
    // The event carries the original partition's column values, not the renamed ones.
    events.add(eventHelper.createNotificationEvent(
        "ALTER_PARTITION", owner.getDbName(), owner.getTableName(),
        originalPartitionMsg));
    setupNotificationCall();
  }

  /**
   * Builds both the metastore partition name and the event message for a partition. It pairs the
   * table's partition columns with the partition's values by index. For column col3 and values
   * ["1"], it returns "col3=1" with {"partitions": [{"col3": "1"}]}.
   */
  private Entry<String, Map<String, Object>> getPartitionNameAndMsg(
    Table owner, Partition partition) {
    Map<String, Object> msgExtras = new LinkedHashMap<>();
    // This local map shadows the partitions field; it holds one partition's column-to-value pairs.
    Map<String, Object> partitions = new LinkedHashMap<>();
    // Arrays.asList keeps a reference to the map, so the entries added in the loop below appear in
    // the message.
    msgExtras.put("partitions", Arrays.asList(partitions));

    List<FieldSchema> partCols = helper.getPartitionColumns(owner);
    List<String> partValues = partition.getValues();
    StringBuilder partitionName = new StringBuilder();
    // Each column needs a value at the same index; partValues must have at least as many entries
    // as partCols.
    for (int index = 0; index < partCols.size(); index++) {
      partitionName.append(partCols.get(index).getName());
      partitionName.append("=");
      partitionName.append(partValues.get(index));
      partitionName.append("/");
      partitions.put(partCols.get(index).getName(), partValues.get(index));
    }
    // Drops the trailing "/". With no partition columns the builder is empty, and deleteCharAt(-1)
    // throws StringIndexOutOfBoundsException.
    partitionName.deleteCharAt(partitionName.length() - 1);
    return new SimpleEntry<String, Map<String, Object>>(partitionName.toString(),
        msgExtras);
  }

  /**
   * Clears the dao mock and every captor between phases, so the times(n) checks and captor sizes
   * after the next run count only that run.
   */
  private void resetResult() {
    // Mockito.reset removes the dao's stubs as well as its recorded calls, which is why each phase
    // re-declares the dao stubs after this.
    Mockito.reset(dao);
    databaseCaptor.getAllValues().clear();
    tableCaptor.getAllValues().clear();
    tableOrViewCaptor.getAllValues().clear();
    partCaptor.getAllValues().clear();
    colCaptor.getAllValues().clear();
    relCaptor.getAllValues().clear();
  }

  /**
   * Runs before each test: gives a fresh id generator, sets partitions to be processed in batches
   * of 5, and makes every entity id unknown to em.
   */
  @Before
  public void setupInitialState() throws Exception {
    hiveIdGenerator = new HiveIdGenerator();
    when(options.getExtractorHivePartBatchSize()).thenReturn(5);

    // Any id without a more specific stub resolves to absent.
    when(em.findById(anyString())).thenReturn(Optional.<
        com.wellerix.nav.core.model.Entity>absent());
    Iterable<? extends Entity> entities = Collections.emptySet();
    // doReturn is used because an Iterable<? extends Entity> value cannot be passed to thenReturn
    // on a wildcard-typed return without a compile error.
    doReturn(entities).when(dao).getEntityByPath(eq(em), anyString(), anyLong());
    // With no events yet, this stubs only position -1, which returns an empty list.
    setupNotificationCall();
  }

  /**
   * Returns the entries of one whose keys are absent from two; values are ignored. Before minus
   * after gives removed entities, and after minus before gives added ones.
   */
  private Map<String, ? extends AbstractHiveExtractorState.HiveEntity> subtractMap(Map<String, ? extends AbstractHiveExtractorState.HiveEntity> one,
      Map<String, ? extends AbstractHiveExtractorState.HiveEntity> two) {
    Map<String, ? extends AbstractHiveExtractorState.HiveEntity> difference = new HashMap<>(one);
    for (String key : two.keySet()) {
      difference.remove(key);
    }
    return difference;
  }

  /**
   * One extractor instance is reused for every phase, so its state and its notification position
   * carry from one run to the next.
   */
  @Test
  public void testWithNoInitialStateNoFilter() throws Exception {
    IncrementalHiveExtractor extractor = new IncrementalHiveExtractor(new HiveExtractorContext(null, source,
        hdfsSource, null, emf, rmf, options, hiveIdGenerator, sequenceGenerator, new EntityFilters((String) null),
        stateStore, genericExtractorRunId, new NavSchedulerState(), new HiveCounters()));
    // These four ids resolve to existing column and table entities; every other id stays absent as
    // set up before the test.
    when(em.findById("69eb3f5bd4cf912018cef7fdbd15502c")).thenReturn(
        Optional.<com.wellerix.nav.core.model.Entity>of(new HColumn("69eb3f5bd4cf912018cef7fdbd15502c", getNextId(), source.getId())));
    when(em.findById("36b8cae0e96be015b6b219356bfd71ec")).thenReturn(
        Optional.<com.wellerix.nav.core.model.Entity>of(new HColumn("36b8cae0e96be015b6b219356bfd71ec", getNextId(), source.getId())));
    when(em.findById("a59b5915439826fdce91a70e66520dd4")).thenReturn(
        Optional.<com.wellerix.nav.core.model.Entity>of(new HColumn("a59b5915439826fdce91a70e66520dd4", getNextId(), source.getId())));
    when(em.findById("c9c6873d798972b0c99f252b194f37ac")).thenReturn(
        Optional.<com.wellerix.nav.core.model.Entity>of(new HTable("c9c6873d798972b0c99f252b194f37ac", getNextId(), source.getId())));

    Iterable<? extends Entity> entities = Collections.emptySet();
    Iterable<? extends Relation> relations = Collections.emptySet();
    // The path lookup, lineage-relation lookup and single-relation lookup all report nothing, so
    // the extractor finds no stored entities or relations.
    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // No events are queued yet, so this first run saves no database.
    extractor.run(metastore, dao);

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());
    // Every later phase repeats the same pattern: restore the dao stubs, apply a metastore change,
    // run, verify, and reset.
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // Every table, view and partition below lives in this database.
    Database defaultDb = new Database("default", "default database",
        "hdfs://test:8020/user/test", ImmutableMap.of("param1", "paramValue"));
    addDatabase(defaultDb);
    List<FieldSchema> partKeys = Lists.newArrayList();
    // Single partition key col3; partition names below are built from it, as in "col3=1".
    partKeys.add(new FieldSchema("col3", "int", null));
    Table defaultDbTable1 = new Table("table1", defaultDb.getName(), "navigator",
        123, 456, 1, HiveExtractorTestHelper.generateSD("test"), partKeys, null, null,
        null, TableType.MANAGED_TABLE.name());
    addTable(defaultDbTable1);

    // This run consumes the CREATE_DATABASE and CREATE_TABLE events.
    extractor.run(metastore, dao);

    // The database is saved exactly once.
    verify(dao, times(1)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());
    assertNotNull(databaseCaptor.getValue());

    // The table, its partitions and its columns go to the dao in one save call.
    verify(dao, times(1)).save(Mockito.any(Transaction.class),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());

    assertEquals(tableOrViewCaptor.getAllValues().size(), 1);
    // Three columns are expected for table1.
    assertEquals(colCaptor.getValue().size(), 3);
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));
    Table defaultDbTable2 = new Table("table2", defaultDb.getName(), "navigator",
        123, 456, 1, HiveExtractorTestHelper.generateSD("test"), partKeys, null, null,
        null, TableType.MANAGED_TABLE.name());
    addTable(defaultDbTable2);

    // Only the new CREATE_TABLE event is read, so the database is not saved again.
    extractor.run(metastore, dao);

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());

    verify(dao, times(1)).save(Mockito.any(Transaction.class),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));
    // After a DROP_TABLE event, neither the database save nor the table save is called.
    dropTable(defaultDbTable1);

    extractor.run(metastore, dao);

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));
    Table renamedTable = new Table("renamedTable2", defaultDb.getName(), "navigator",
        123, 456, 1, HiveExtractorTestHelper.generateSD("test"), partKeys, null, null,
        null, TableType.MANAGED_TABLE.name());
    // The previous name "table2" goes in the ALTER_TABLE message, and the new table is registered
    // as renamedTable2.
    Map<String, Object> extraMsg = Maps.newHashMap();
    extraMsg.put("table", "table2");
    alterTable(renamedTable, extraMsg);

    extractor.run(metastore, dao);

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());

    verify(dao, times(1)).save(Mockito.any(Transaction.class),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());
    // The rename produces exactly one captured table.
    assertEquals(tableOrViewCaptor.getAllValues().size(), 1);
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // Same shape as the tables but of type VIRTUAL_VIEW; it goes through the same table-or-view
    // save.
    Table defaultDBView = new Table("view", defaultDb.getName(), "navigator",
        123, 456, 1, HiveExtractorTestHelper.generateSD("test"), partKeys, null,
        null, null, TableType.VIRTUAL_VIEW.name());
    addTable(defaultDBView);

    extractor.run(metastore, dao);

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());
    verify(dao, times(1)).save(Mockito.any(Transaction.class),
        tableOrViewCaptor.capture(), partCaptor.capture(), colCaptor.capture());
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    dropTable(defaultDBView);
    // Snapshot before the run; the maps are copied so the comparison is not affected by the run
    // changing extractor.state.
    Map<String, ? extends AbstractHiveExtractorState.HiveEntity> beforeEntities =
        Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);
    Map<String, ? extends AbstractHiveExtractorState.HiveEntity> afterEntities =
        Maps.newHashMap(extractor.state.getEntities());
    // Before minus after gives the entries the drop removed from state.
    Map<String, ? extends AbstractHiveExtractorState.HiveEntity> difference =
        subtractMap(beforeEntities, afterEntities);
    // Dropping the view removes four entries, and the loop below requires at least one of them to
    // be of type VIEW.
    assertEquals(difference.size(), 4);
    boolean foundView = false;
    for (AbstractHiveExtractorState.HiveEntity state : difference.values()) {
      if (state.type == AbstractHiveExtractorState.HiveEntityType.VIEW) {
        foundView = true;
        break;
      }
    }
    assertTrue(foundView);

    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // Value "1" for col3, so this partition's name is "col3=1".
    Partition partition1 = new Partition(Arrays.asList("1"), defaultDb.getName(),
        renamedTable.getTableName(), 1, 2, HiveExtractorTestHelper.generateSD("test_part_2_1"),
        ImmutableMap.of("p1", "v1"));

    addPartition(renamedTable, partition1);

    beforeEntities = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);

    afterEntities = Maps.newHashMap(extractor.state.getEntities());
    // After minus before: adding the partition must add exactly one entry, of type PARTITION.
    difference = subtractMap(afterEntities, beforeEntities);
    assertEquals(difference.size(), 1);
    AbstractHiveExtractorState.HiveEntity partition = difference.values().iterator().next();
    assertEquals(partition.type, AbstractHiveExtractorState.HiveEntityType.PARTITION);
    // Takes whichever key the HashMap iterates first from the earlier snapshot and checks it is
    // still in state; adding a partition must not drop that existing entity.
    AbstractHiveExtractorState.HiveEntity entity =
        extractor.state.getEntities().get(beforeEntities.keySet().iterator().next());
    assertNotNull(entity);
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // Same table and storage but value "renamed1", so the new name is "col3=renamed1".
    Partition renamedPartition = new Partition(Arrays.asList("renamed1"), defaultDb.getName(),
        renamedTable.getTableName(), 1, 2, HiveExtractorTestHelper.generateSD("test_part_2_1"),
        ImmutableMap.of("p1", "v1"));
    renamePartition(renamedTable, partition1, renamedPartition);

    beforeEntities = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);

    afterEntities = Maps.newHashMap(extractor.state.getEntities());

    // The rename removes exactly one entry and adds exactly one, and the added entry is a
    // PARTITION.
    assertEquals(subtractMap(beforeEntities, afterEntities).size(), 1);
    difference = subtractMap(afterEntities, beforeEntities);
    assertEquals(difference.size(), 1);
    assertEquals(difference.values().iterator().next().type,
        AbstractHiveExtractorState.HiveEntityType.PARTITION);
    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // Drops the renamed partition; the DROP_PARTITION message carries the value "renamed1".
    dropPartition(renamedTable, renamedPartition);

    beforeEntities = Maps.newHashMap(extractor.state.getEntities());
    extractor.run(metastore, dao);

    afterEntities = Maps.newHashMap(extractor.state.getEntities());
    difference = subtractMap(beforeEntities, afterEntities);
    assertEquals(difference.size(), 1);
    partition = difference.values().iterator().next();
    assertEquals(partition.type, AbstractHiveExtractorState.HiveEntityType.PARTITION);
    // The removed key is looked up again to confirm it is gone from state, not just changed.
    entity = extractor.state.getEntities().get(difference.keySet().iterator().next());
    assertNull(entity);

    resetResult();

    doReturn(entities).when(dao).getEntityByPath(
        Mockito.any(ElementManager.class), anyString(), anyLong());
    doReturn(relations).when(dao).getLPRelation(
        Mockito.any(RelationManager.class), Mockito.any(NamedColumnSet.class), anyString());
    doReturn(absent()).when(dao).getRelation(
        anyLong(), anyLong(), Mockito.any(RelationshipType.class),
        Mockito.any(RelationManager.class));

    // The final change drops the database that every remaining entity belongs to.
    dropDatabase(defaultDb);

    extractor.run(metastore, dao);

    verify(dao, times(0)).save(Mockito.any(Transaction.class),
        databaseCaptor.capture(), anyBoolean());
    // After the drop, extractor.state holds no entities at all.
    assertEquals(extractor.state.getEntities().size(), 0);

    resetResult();
  }
}
