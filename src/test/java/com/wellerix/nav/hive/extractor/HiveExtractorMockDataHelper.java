/*
 * Static helpers for extractor tests that prefill builders with fixed table, view, database and
 * partition values and stub a Mockito HiveMetaStoreClient and HiveExtractorDao to serve those
 * objects. Callers build objects through the mock builder methods, then hand them to
 * mockDatabases, mockTables, mockColumns or mockPartitions, which stub lookups by name and the
 * matching list calls. The metastore and dao passed in must already be Mockito mocks, because each
 * method calls Mockito.when on them. Stubbing the same arguments twice keeps the later answer, so
 * a second call replaces the earlier lists rather than extending them.
 */
package com.wellerix.nav.hive.extractor;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.hive.model.HColumn;
import com.wellerix.nav.persist.ElementManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Test helper which sets up all mock data for extractor tests.
 */
public class HiveExtractorMockDataHelper {
  /**
   * Builds the parent identity from the source identity plus database and table names; a
   * getAllChildren stub only matches when the code under test asks with this exact identity.
   */
  private static String generateTableIdentity(String dbName, String tableName, HiveIdGenerator hiveIdGenerator, Source source) {
    return hiveIdGenerator.generateTableIdentity(source.getIdentity(), dbName, tableName);
  }

  /**
   * Stubs getDatabase for each name and getAllDatabases with every name in iteration order, then
   * returns the same databases in a new list.
   */
  public static Collection<Database> mockDatabases(Collection<Database> databasesToMock,
      HiveMetaStoreClient metaStore) throws Exception {
    List<String> allDatabasesNames = Lists.newArrayList();
    Collection<Database> listOfDatabases = Lists.newArrayList();

    // when requesting the specific database from the meta store, give back our mock
    for (Database databaseToMock : databasesToMock) {
      Mockito.when(metaStore.getDatabase(databaseToMock.getName())).thenReturn(databaseToMock);
      allDatabasesNames.add(databaseToMock.getName());
      listOfDatabases.add(databaseToMock);
    }

    // when requesting the list of all databases return the names
    Mockito.when(metaStore.getAllDatabases()).thenReturn(allDatabasesNames);

    return listOfDatabases;
  }


  /**
   * Returns a builder that gives us a database object
   */
  public static DbBuilder mockDatabase(String dbName, String dbDescription, String locationUri) throws Exception {
    // The single null argument selects the Map overload, so parameters stay null.
    return DbBuilder.builder()
        .setDbName(dbName)
        .setDescription(dbDescription)
        .setLocationUri(locationUri)
        .setParameters(null);
  }

  /**
   * Table defaults are owner navigator, create time 123, last access 456, retention 1, no
   * partition keys, parameters or view text, and type MANAGED_TABLE, with a storage descriptor
   * generated from the given suffix.
   */
  public static TableBuilder mockTable(String tableName, String dbName, String sdSuffix) {
    return TableBuilder.builder()
      .setTableName(tableName)
      .setDbName(dbName)
      .setOwner("navigator")
      .setCreateTime(123)
      .setLastAccessTimee(456)
      .setRetention(1)
      .setStorageDescriptor(HiveExtractorTestHelper.generateSD(sdSuffix))
      .setPartitionKeys(Collections.emptyList())
      .setParameters(null)
      .setViewExpandedText(null)
      .setViewOriginalText(null)
      .setTableType(TableType.MANAGED_TABLE.name());
  }


  /**
   * Same defaults as mockTable, except that the original view text is set and the type is
   * VIRTUAL_VIEW; the expanded text stays null.
   */
  public static TableBuilder mockView(String tableName, String dbName, String sdSuffix, String viewOriginalText) {
    return TableBuilder.builder()
      .setTableName(tableName)
      .setDbName(dbName)
      .setOwner("navigator")
      .setCreateTime(123)
      .setLastAccessTimee(456)
      .setRetention(1)
      .setStorageDescriptor(HiveExtractorTestHelper.generateSD(sdSuffix))
      .setPartitionKeys(Collections.emptyList())
      .setParameters(null)
      .setViewExpandedText(null)
      .setViewOriginalText(viewOriginalText)
      .setTableType(TableType.VIRTUAL_VIEW.name());

  }

  /**
   * Groups table names by database so that getAllTables returns only that database's tables:
   * tables a and b in db1 and c in db2 give [a, b] for db1 and [c] for db2.
   */
  public static List<Table> mockTables(Collection<Table> tablesToMock, HiveMetaStoreClient metaStore) throws Exception {
    List<Table> listOfTables = Lists.newArrayList();
    Map<String, List<String>> dbToTables = Maps.newHashMap();

    // when requesting the specific table from the meta store, give back our mock
    // while we are iterating collect the list of tables to go into the db
    for (Table tableToMock : tablesToMock) {
      List<String> tablesInDb = dbToTables.get(tableToMock.getDbName());
      if (tablesInDb == null) {
        tablesInDb = Lists.newArrayList();
        dbToTables.put(tableToMock.getDbName(), tablesInDb);
      }
      tablesInDb.add(tableToMock.getTableName());

      Mockito.when(metaStore.getTable(tableToMock.getDbName(), tableToMock.getTableName())).
        thenReturn(tableToMock);
      listOfTables.add(tableToMock);
    }

    // when requesting all tables, return the names of the tables
    for (Map.Entry entry : dbToTables.entrySet()) {
      List<String> list = (List) entry.getValue();
      Mockito.when(metaStore.getAllTables((String) entry.getKey())).thenReturn(list);
    }

    return listOfTables;
  }

  /**
   * Groups each wrapper's HColumn by database and then by table, stubs getAllChildren for each
   * table's identity with the property list ["identity"], and returns all columns in input order.
   */
  public static List<HColumn> mockColumns(Collection<HColWrapper> columnsToMock, final HiveIdGenerator hiveIdGenerator,
      final HiveExtractorDao dao, final ElementManager em, Source source) throws Exception {
    List<HColumn> listOfColumns = Lists.newArrayList();
    Map<String, Map<String, List<HColumn>>> dbsToTablesToCols = Maps.newHashMap();

    // group the columns by database and table
    for (final HColWrapper colWrapper : columnsToMock) {
      Map<String, List<HColumn>> tableToCols = dbsToTablesToCols.get(colWrapper.dbName);
      if (tableToCols == null) {
        tableToCols = Maps.newHashMap();
        dbsToTablesToCols.put(colWrapper.dbName, tableToCols);
      }

      List<HColumn> cols = tableToCols.get(colWrapper.tableName);
      if (cols == null) {
        cols = Lists.newArrayList();
        tableToCols.put(colWrapper.tableName, cols);
      }
      cols.add(colWrapper.hColumn);
      listOfColumns.add(colWrapper.hColumn);
    }

    // Now set up the mocks for getting the children of each table from the dao
    for (Map.Entry entry : dbsToTablesToCols.entrySet()) {
      Map<String, List<HColumn>> tablesToCols = (Map) entry.getValue();
      for (final Map.Entry tableToCol : tablesToCols.entrySet()) {
        final List<HColumn> childColumns = (List) tableToCol.getValue();
        // The Answer returns the captured list itself rather than a copy, so a child added to it
        // later, as addNewChild does, shows up in the next result.
        Mockito.when(dao.getAllChildren(em,
          generateTableIdentity((String) entry.getKey(), (String)tableToCol.getKey(), hiveIdGenerator, source),
            ImmutableList.of("identity"))).
            thenAnswer(new Answer<Collection<? extends Entity>>() {
              @Override
              public Collection<? extends Entity> answer(InvocationOnMock invocation) throws Throwable {
                return childColumns;
              }
            });
      }
    }

    return listOfColumns;
  }

  /**
   * Only fills a PartitionBuilder from the arguments; nothing is stubbed on the metastore here.
   */
  public static PartitionBuilder mockPartition(List<String> values, String dbName, String tableName, int creationTime,
      int lastAccessTime, StorageDescriptor sd, Map<String, String> parameters) {

    return PartitionBuilder.builder()
        .values(values)
        .databaseName(dbName)
        .tableName(tableName)
        .storageDescriptor(sd)
        .parameters(parameters)
        .lastAccessTime(lastAccessTime)
        .creationTime(creationTime);
  }

  /**
   * The names stub matches only a limit argument of exactly (short) 0, and the partition stub
   * matches only the partition's own value list, returning just this partition; a second call for
   * the same table replaces both stubs.
   */
  public static void mockPartitions(Partition partitionsToMock, HiveMetaStoreClient metaStore) throws Exception {
    // return the partition's values as its names
    Mockito.when(metaStore.listPartitionNames(partitionsToMock.getDbName(), partitionsToMock.getTableName(), (short)0))
        .thenReturn(partitionsToMock.getValues()); 
    // return the whole partition
    Mockito.when(metaStore.getPartitionsByNames(partitionsToMock.getDbName(), partitionsToMock.getTableName(),
        partitionsToMock.getValues())).thenReturn(ImmutableList.of(partitionsToMock));
  }

  /**
   * Reads the children currently stubbed for the parent, adds newChild, and restubs the same call
   * to return that collection. The existing stub must return a mutable collection, such as the
   * lists mockColumns sets up, or the add fails.
   */
  public static void addNewChild(String parentIdentity, Entity newChild, ElementManager em,
      HiveExtractorDao dao) {
    Collection<Entity> childrenOfTestTable = (Collection<Entity>) dao.getAllChildren(em, parentIdentity, ImmutableList.of("identity"));
    childrenOfTestTable.add(newChild);
    Mockito.when(dao.getAllChildren(em, parentIdentity, ImmutableList.of("identity")))
      .thenAnswer(new Answer<Collection<? extends Entity>>() {
        @Override
        public Collection<? extends Entity> answer(InvocationOnMock invocation) throws Throwable {
          return childrenOfTestTable;
        }
    });
  }
}
